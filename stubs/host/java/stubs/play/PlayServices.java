/*
 * Stand-in for the part of the Play services app that MapsInitializer hands to the Maps API: the
 * delegates behind CameraUpdateFactory and BitmapDescriptorFactory. A camera update becomes a
 * function from the map's camera to the new one (worked out by StandInMap in Web Mercator); a
 * bitmap descriptor records where its image comes from and is checked, as the renderer decodes
 * it, when a marker takes it.
 */
package stubs.play;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

public final class PlayServices {
    private PlayServices() {
    }

    /** Installs the factories' delegates, as MapsInitializer does once Play services answer. */
    public static synchronized void initialize() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, PlayServices::cameraUpdate));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzi.class,
                PlayServices::bitmapDescriptor));
    }

    /** What a camera update does to the camera of a map. */
    interface CameraMove {
        CameraPosition apply(StandInMap map, CameraPosition from);
    }

    private static Object cameraUpdate(Method method, Object[] a) {
        final CameraMove move;
        switch (method.getName()) {
            case "newCameraPosition":
                move = (map, from) -> (CameraPosition) a[0];
                break;
            case "newLatLng":
                move = (map, from) -> new CameraPosition((LatLng) a[0], from.zoom, from.tilt, from.bearing);
                break;
            case "newLatLngZoom":
                move = (map, from) -> new CameraPosition((LatLng) a[0], (Float) a[1], from.tilt, from.bearing);
                break;
            case "newLatLngBounds":
                move = (map, from) -> map.fit((LatLngBounds) a[0], map.width(), map.height(), (Integer) a[1], true);
                break;
            case "newLatLngBoundsWithSize":
                move = (map, from) -> map.fit((LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3], false);
                break;
            case "scrollBy":
                move = (map, from) -> map.scrolled(from, (Float) a[0], (Float) a[1]);
                break;
            case "zoomBy":
                move = (map, from) -> map.zoomed(from, from.zoom + (Float) a[0]);
                break;
            case "zoomByWithFocus":
                move = (map, from) -> map.zoomedAround(from, (Float) a[0], (Integer) a[1], (Integer) a[2]);
                break;
            case "zoomIn":
                move = (map, from) -> map.zoomed(from, from.zoom + 1);
                break;
            case "zoomOut":
                move = (map, from) -> map.zoomed(from, from.zoom - 1);
                break;
            case "zoomTo":
                move = (map, from) -> map.zoomed(from, (Float) a[0]);
                break;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
        return ObjectWrapper.wrap(move);
    }

    /** Where the image of a BitmapDescriptor comes from. */
    static final class Icon {
        final String mKind;
        final Object mSource;

        Icon(String kind, Object source) {
            mKind = kind;
            mSource = source;
        }

        /** Fails as the renderer does when the image cannot be decoded. */
        void check(Context context) {
            // Nothing is decoded: the check only asks whether the source exists, and for a
            // resource whether its file has an image extension, so a corrupt image passes here
            // even though the real renderer would fail to decode it.
            boolean ok;
            switch (mKind) {
                case "resource":
                    TypedValue value = new TypedValue();
                    try {
                        context.getResources().getValue((Integer) mSource, value, true);
                        ok = value.string != null && value.string.toString().toLowerCase(Locale.US)
                                .matches(".*\\.(png|jpe?g|webp|gif|bmp)$");
                    } catch (Resources.NotFoundException e) {
                        ok = false;
                    }
                    break;
                case "asset":
                    try (InputStream in = context.getAssets().open((String) mSource)) {
                        ok = true;
                    } catch (IOException e) {
                        ok = false;
                    }
                    break;
                case "file":
                    ok = context.getFileStreamPath((String) mSource).isFile();
                    break;
                case "path":
                    ok = new File((String) mSource).isFile();
                    break;
                case "bitmap":
                    ok = mSource != null && !((Bitmap) mSource).isRecycled();
                    break;
                default:
                    ok = true;
            }
            if (!ok) {
                throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
            }
        }

        @Override
        public String toString() {
            switch (mKind) {
                case "resource":
                    return "resource:" + RuntimeEnvironment.getApplication().getResources()
                            .getResourceEntryName((Integer) mSource);
                case "bitmap":
                    Bitmap b = (Bitmap) mSource;
                    return "bitmap:" + b.getWidth() + "x" + b.getHeight();
                default:
                    return mSource == null ? mKind : mKind + ":" + mSource;
            }
        }
    }

    private static Object bitmapDescriptor(Method method, Object[] a) {
        // zzd defaultMarker(), zze defaultMarker(hue), zzf fromAsset, zzg fromBitmap, zzh fromFile,
        // zzi fromPath, zzj fromResource (play-services-maps 18.0.x)
        Icon icon;
        switch (method.getName()) {
            case "zzd": icon = new Icon("default", null); break;
            case "zze": icon = new Icon("default", a[0]); break;
            case "zzf": icon = new Icon("asset", a[0]); break;
            case "zzg": icon = new Icon("bitmap", a[0]); break;
            case "zzh": icon = new Icon("file", a[0]); break;
            case "zzi": icon = new Icon("path", a[0]); break;
            case "zzj": icon = new Icon("resource", a[0]); break;
            default: throw new UnsupportedOperationException(method.getName());
        }
        return ObjectWrapper.wrap(icon);
    }

    /** The image source of a descriptor, e.g. "resource:pin_tour", "path:/…/pin.png", "default". */
    public static String describe(BitmapDescriptor descriptor) {
        return describe(descriptor == null ? null : descriptor.zza());
    }

    static String describe(IObjectWrapper wrapper) {
        return wrapper == null ? "default" : String.valueOf((Object) ObjectWrapper.unwrap(wrapper));
    }

    static void check(IObjectWrapper wrapper, Context context) {
        if (wrapper != null) {
            Icon icon = ObjectWrapper.unwrap(wrapper);
            icon.check(context);
        }
    }

    /** A binder-less implementation of a Play services interface, answered by the handler. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler handler) {
        InvocationHandler h = (proxy, method, args) -> {
            switch (method.getName()) {
                // Answers null here, where a real delegate returns its binder; nothing goes
                // through another process.
                case "asBinder":
                    return null;
                case "hashCode":
                    if (method.getDeclaringClass() == Object.class) return System.identityHashCode(proxy);
                    break;
                case "equals":
                    if (method.getDeclaringClass() == Object.class) return proxy == args[0];
                    break;
                case "toString":
                    if (method.getDeclaringClass() == Object.class) return type.getSimpleName() + " stand-in";
                    break;
            }
            return handler.handle(method, args == null ? new Object[0] : args);
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h);
    }

    interface Handler {
        Object handle(Method method, Object[] args) throws Throwable;
    }
}
