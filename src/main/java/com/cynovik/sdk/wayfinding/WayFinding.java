package com.cynovik.sdk.wayfinding;

import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayEdge;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Shortest route over a guide's way graph: the way nodes of every floor joined by the guide's way
 * edges (one-way or two-way, stair edges between floors). Node points are in floor metres.
 */
public class WayFinding {

    private WayFinding() {
    }

    /**
     * Finds the shortest route from the node nearest {@code start} on the given floor to a node of
     * the {@code target} region.
     *
     * @return the route, first node the one to walk to first, last node in the target region; a
     * {@link NoWayFoundException} when there is no start, no target node or no connection
     */
    public static Single<WayNode[]> findWay(final IndoorGuide guide, final int floorIndex,
                                            final Point start, final IndoorRegion target) {
        return Single.fromCallable(() -> findWayInternal(guide, floorIndex, start, target));
    }

    private static WayNode[] findWayInternal(IndoorGuide guide, int floorIndex, Point start,
                                             IndoorRegion target) throws NoWayFoundException {
        if (start == null) {
            throw new NoWayFoundException("no current location");
        }
        WayNode startNode = nearestNode(guide.getFloor(floorIndex).getWayNodes(), start);
        if (startNode == null) {
            throw new NoWayFoundException("no way node on floor " + floorIndex);
        }
        Set<WayNode> targets = targetNodes(guide, target);
        if (targets.isEmpty()) {
            throw new NoWayFoundException("no way node for region " + target);
        }

        // Nodes by id over all floors, then the adjacency list from the guide's edges.
        Map<Long, WayNode> nodes = new HashMap<>();
        for (int i = 0; i < guide.getFloorNumber(); i++) {
            WayNode[] floorNodes = guide.getFloor(i).getWayNodes();
            if (floorNodes != null) {
                for (WayNode node : floorNodes) {
                    nodes.put(node.id, node);
                }
            }
        }
        Map<WayNode, List<Link>> links = new HashMap<>();
        WayEdge[] edges = guide.getWayEdges();
        if (edges != null) {
            for (WayEdge edge : edges) {
                WayNode from = nodes.get(edge.fromNodeId);
                WayNode to = nodes.get(edge.toNodeId);
                if (from == null || to == null) {
                    continue;
                }
                // Without a weight, an edge costs its length.
                double cost = edge.weight > 0 ? edge.weight : from.point.distanceTo(to.point);
                addLink(links, from, to, cost);
                if (edge.direction == WayEdge.EdgeDirection.TWO_WAY) {
                    addLink(links, to, from, cost);
                }
            }
        }

        // Dijkstra from the start node until the first target node is settled.
        Map<WayNode, Double> costs = new HashMap<>();
        Map<WayNode, WayNode> previous = new HashMap<>();
        Set<WayNode> settled = new HashSet<>();
        PriorityQueue<Link> queue = new PriorityQueue<>((a, b) -> Double.compare(a.cost, b.cost));
        costs.put(startNode, 0d);
        queue.add(new Link(startNode, 0));
        while (!queue.isEmpty()) {
            Link head = queue.poll();
            WayNode node = head.node;
            if (!settled.add(node)) {
                continue;
            }
            if (targets.contains(node)) {
                LinkedList<WayNode> route = new LinkedList<>();
                for (WayNode n = node; n != null; n = previous.get(n)) {
                    route.addFirst(n);
                }
                return route.toArray(new WayNode[0]);
            }
            List<Link> nodeLinks = links.get(node);
            if (nodeLinks == null) {
                continue;
            }
            for (Link link : nodeLinks) {
                double cost = head.cost + link.cost;
                Double known = costs.get(link.node);
                if (known == null || cost < known) {
                    costs.put(link.node, cost);
                    previous.put(link.node, node);
                    queue.add(new Link(link.node, cost));
                }
            }
        }
        throw new NoWayFoundException("no way to region " + target);
    }

    private static void addLink(Map<WayNode, List<Link>> links, WayNode from, WayNode to, double cost) {
        List<Link> list = links.get(from);
        if (list == null) {
            list = new ArrayList<>();
            links.put(from, list);
        }
        list.add(new Link(to, cost));
    }

    /**
     * The nodes of the region's floor inside its activation area; without an area (or no node in
     * it), the node nearest the region's related beacons.
     */
    private static Set<WayNode> targetNodes(IndoorGuide guide, IndoorRegion target) {
        Set<WayNode> targets = new HashSet<>();
        IndoorFloor floor = null;
        for (int i = 0; i < guide.getFloorNumber() && floor == null; i++) {
            if (guide.getFloor(i).indexOfRegion(target) >= 0) {
                floor = guide.getFloor(i);
            }
        }
        if (floor == null || floor.getWayNodes() == null) {
            return targets;
        }

        IndoorRegion.RegionBounds area = target.getActivationArea();
        if (area != null) {
            for (WayNode node : floor.getWayNodes()) {
                if (area.contains(node.point.x, node.point.y)) {
                    targets.add(node);
                }
            }
        }
        if (targets.isEmpty() && target.getRelatedBeacons() != null && floor.getBeacons() != null) {
            for (int beaconId : target.getRelatedBeacons()) {
                for (GuideBeacon beacon : floor.getBeacons()) {
                    if (beacon.getId() == beaconId) {
                        WayNode node = nearestNode(floor.getWayNodes(), new Point(
                                (float) beacon.getPositionX(), (float) beacon.getPositionY()));
                        if (node != null) {
                            targets.add(node);
                        }
                    }
                }
            }
        }
        return targets;
    }

    private static WayNode nearestNode(WayNode[] nodes, Point point) {
        WayNode nearest = null;
        double minDistance = Double.MAX_VALUE;
        if (nodes != null) {
            for (WayNode node : nodes) {
                double distance = point.distanceTo(node.point);
                if (distance < minDistance) {
                    minDistance = distance;
                    nearest = node;
                }
            }
        }
        return nearest;
    }

    private static final class Link {
        final WayNode node;
        final double cost;

        Link(WayNode node, double cost) {
            this.node = node;
            this.cost = cost;
        }
    }

    public static class NoWayFoundException extends Exception {
        NoWayFoundException(String message) {
            super(message);
        }
    }
}
