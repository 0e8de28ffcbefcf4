/*
 * A map point of interest: name, type, centre, names of sub-POIs and the vertices of its bounding
 * rectangle. The shorter constructors fill in defaults: a LatLng at (0,0), an empty sub list and
 * an empty vertex array. Equality compares names only.
 */
package com.qualazo.Bobantang.data;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PoiData {
    public String placename;       //poi名字
    public String placetype;       //poi类型
    public LatLng center;          //poi中心点
    public List<String> sub;       //子poi
    public LatLng[] Vertices;      //外接矩形

    public PoiData(){
        this("无","未知");
    }

    public PoiData(String name, String type) {
        this(name, type, new LatLng(0.0, 0.0), new ArrayList<String>(), new LatLng[0]);
    }

    public PoiData(String name, String type, LatLng latLng, List<String> sub, LatLng[] Vertices) {
        this.placename = name;
        this.placetype = type;
        this.center = latLng;
        this.sub = sub;
        this.Vertices = Vertices;
    }

    /**
     * 用于判断Poi是否为父poi
     * @return 如果是父Poi则返回true
     */
    public Boolean hasSub(){
        // An empty sub list, the default, means no sub POIs.
        return this.sub != null && !this.sub.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof PoiData){
            PoiData temp = (PoiData)o;
            // Two POIs with the same name are equal even when type, centre or sub-POIs differ.
            return temp.placename.equals(placename);
        } else
            return false;
    }

    public String toString(){
        // center must not be null; the default constructors supply (0,0).
        return "{" + placename + "," + placetype + "," + center.toString() + "}";
    }
}
