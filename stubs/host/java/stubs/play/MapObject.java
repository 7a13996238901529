/*
 * Stand-in for the Play services map renderer's side of one map object (marker, polyline,
 * polygon, circle, tile overlay): it holds the object's properties, starting from its options,
 * and answers the obfuscated delegate interface that the Maps API classes (Marker, Polyline, ...)
 * call. The method tables below map the delegate's method names (play-services-maps 18.0.x,
 * read with javap from the Maps API classes) to properties: without arguments a method reads the
 * property, with arguments it sets it; '#' marks the operations handled by the map.
 */
package stubs.play;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MapObject {
    static final String MARKER = "d:alpha e:rotation f:zIndex g:#hash h:tag i:position j:#id k:snippet l:title "
            + "m:#hide n:#remove o:alpha p:anchor q:draggable r:flat s:icon t:infoWindowAnchor u:position "
            + "v:rotation w:snippet x:tag y:title z:visible A:zIndex B:#show C:#equals D:draggable E:flat "
            + "F:#shown G:visible";
    static final String POLYLINE = "d:width e:zIndex f:color g:jointType h:#hash i:tag j:endCap k:startCap l:#id "
            + "m:pattern n:points o:#remove p:clickable q:color r:endCap s:geodesic t:jointType u:pattern "
            + "v:points w:startCap x:tag y:visible z:width A:zIndex B:#equals C:clickable D:geodesic E:visible";
    static final String POLYGON = "d:strokeWidth e:zIndex f:fillColor g:strokeColor h:strokeJointType i:#hash "
            + "j:tag k:#id l:holes m:points n:strokePattern o:#remove p:clickable q:fillColor r:geodesic "
            + "s:holes t:points u:strokeColor v:strokeJointType w:strokePattern x:strokeWidth y:tag z:visible "
            + "A:zIndex B:#equals C:clickable D:geodesic E:visible";
    static final String CIRCLE = "d:radius e:strokeWidth f:zIndex g:fillColor h:strokeColor i:#hash j:tag "
            + "k:center l:#id m:strokePattern n:#remove o:center p:clickable q:fillColor r:radius "
            + "s:strokeColor t:strokePattern u:strokeWidth v:tag w:visible x:zIndex y:#equals z:clickable "
            + "A:visible";
    static final String TILE_OVERLAY = "d:transparency e:zIndex f:#hash g:#id h:#clearCache i:#remove j:fadeIn "
            + "k:transparency l:visible m:zIndex n:#equals o:fadeIn p:visible";

    // delegate proxies answer equals/hashCode by identity
    private static final Map<Object, MapObject> sByDelegate = Collections.synchronizedMap(new WeakHashMap<>());

    private final StandInMap mMap;
    private final Map<String, String> mOps = new HashMap<>();
    final Map<String, Object> mProps = new HashMap<>();
    final String mId;
    final String mOpsTable;
    final Object mDelegate;

    MapObject(StandInMap map, Class<?> delegateType, String table, String id) {
        mMap = map;
        mId = id;
        mOpsTable = table;
        for (String op : table.split(" ")) {
            String[] kv = op.split(":");
            mOps.put("zz" + kv[0], kv[1]);
        }
        mDelegate = PlayServices.proxy(delegateType, this::handle);
        sByDelegate.put(mDelegate, this);
    }

    MapObject set(String name, Object value) {
        mProps.put(name, value instanceof List ? new ArrayList<>((List<?>) value) : value);
        return this;
    }

    /** A property as the map holds it, e.g. "title", "visible", "points", "tileProvider". */
    public Object get(String name) {
        return mProps.get(name);
    }

    public String getId() {
        return mId;
    }

    private Object handle(Method method, Object[] args) {
        String op = mOps.get(method.getName());
        if (op == null) {
            throw new UnsupportedOperationException(mId + ": " + method.getName());
        }
        switch (op) {
            case "#id": return mId;
            case "#hash": return mId.hashCode();
            case "#equals": return args[0] != null && of(args[0]) == this;
            case "#remove": mMap.remove(this); return null;
            case "#show": mMap.showInfoWindow(this); return null;
            case "#hide": mMap.hideInfoWindow(this); return null;
            case "#shown": return mMap.isInfoWindowShown(this);
            case "#clearCache": return null;
        }
        if (args.length == 0) {
            Object value = mProps.get(op);
            if (value instanceof List) return new ArrayList<>((List<?>) value);
            if (value == null && method.getReturnType().isPrimitive()) {
                return method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? (Object) 0
                        : method.getReturnType() == double.class ? (Object) 0d : (Object) 0f;
            }
            return value;
        }
        if ("icon".equals(op)) {
            PlayServices.check((IObjectWrapper) args[0], mMap.context());
        }
        set(op, args.length == 1 ? args[0] : args.clone());
        if ("visible".equals(op) && !(Boolean) args[0] && mMap.isInfoWindowShown(this)) {
            mMap.hideInfoWindow(this);
        }
        return null;
    }

    /**
     * The stand-in behind a Maps API object (Marker, Polyline, TileOverlay, ...) or behind one of
     * its delegates; null when it is not one of this stand-in's.
     */
    static MapObject of(Object apiObject) {
        Object delegate = apiObject;
        if (!Proxy.isProxyClass(delegate.getClass())) {
            delegate = null;
            for (Field f : apiObject.getClass().getDeclaredFields()) {
                if (android.os.IInterface.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        delegate = f.get(apiObject);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    break;
                }
            }
        }
        return delegate == null ? null : sByDelegate.get(delegate);
    }

    @Override
    public String toString() {
        return mId + mProps;
    }
}
