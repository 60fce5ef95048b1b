package com.cn.teltario.vibe.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.util.TodoMethod;

import java.util.ArrayList;
import java.util.List;

public class SP2Subcategory implements Parcelable {
    private String logo;
    private String name;
    private ArrayList<String> childs = null;

    public SP2Subcategory(int mainType, String maincategory, String sp) {
        name = sp;
        logo = RespVibeAuthDB.getSPLogoUriByName(maincategory, sp);
        // The cast succeeds only if buildSubcategory returns an ArrayList or null. A null result
        // is kept, which makes maincategory2sp2sub skip this SP.
        childs = (ArrayList<String>) TodoMethod.buildSubcategory(mainType, maincategory, sp);
    }

    public SP2Subcategory(Parcel parcel) {
        name = parcel.readString();
        childs = parcel.readArrayList(String.class.getClassLoader());
        logo = parcel.readString();
    }

    public String getSpname() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public ArrayList<String> getChilds() {
        return childs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order, name, childs then logo, must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeList(childs);
        dest.writeString(logo);
    }

    public static final Creator<SP2Subcategory> CREATOR = new Creator<SP2Subcategory>() {

        @Override
        public SP2Subcategory createFromParcel(Parcel source) {
            return new SP2Subcategory(source);
        }

        @Override
        public SP2Subcategory[] newArray(int size) {
            return new SP2Subcategory[size];
        }

    };

    @Override
    public boolean equals(Object o) {
        // Equality compares the name with the other object's toString, so an instance named X
        // equals both another instance named X and the plain string X. A null name or a null
        // argument is never equal.
        return name == null || o == null ? false : name.equals(o.toString());
    }

    @Override
    public String toString() {
        return name;
    }

    public static final ArrayList<SP2Subcategory> maincategory2sp2sub(int mainType,
            String maincategory) {
        ArrayList<SP2Subcategory> sp2sublist = new ArrayList<SP2Subcategory>();
        // A null list of names produces an empty result, the same as a main category that has no
        // SPs.
        List<String> spNames = RespVibeAuthDB.getSPNameList(maincategory);
        if (spNames != null) {
            for (String spname : spNames) {
                SP2Subcategory sp2sub = new SP2Subcategory(mainType, maincategory, spname);
                if (sp2sub.getChilds() != null) {
                    sp2sublist.add(sp2sub);
                }
            }
            return sp2sublist;
        }
        return sp2sublist;
    }
}
