/*
 * Holds parsed quadrilateral areas as a serializable list of Area objects, each keeping its four
 * corner Nodes in fixed fields.
 */
package com.cydedex.support.widget.cropper.util;

import com.cydedex.support.widget.cropper.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AreaInfo implements Serializable {

    public static class Area implements Serializable {
        public Node point0;
        public Node point1;
        public Node point2;
        public Node point3;

        /**
         * Builds a new list on every call, always ordered point0 to point3 and including any null
         * corner.
         */
        public List<Node> getNodes() {
            List<Node> nodes = new ArrayList<>();
            nodes.add(point0);
            nodes.add(point1);
            nodes.add(point2);
            nodes.add(point3);
            return nodes;
        }

        /**
         * Needs at least four entries; items past index 3 are ignored.
         */
        public void setList(List<Node> nodes) {
            point0 = nodes.get(0);
            point1 = nodes.get(1);
            point2 = nodes.get(2);
            point3 = nodes.get(3);
        }
    }

    private List<Area> list;

    public List<Area> getList() {
        return list;
    }

    public void setAreaList(List<Area> list) {
        this.list = list;
    }
}
