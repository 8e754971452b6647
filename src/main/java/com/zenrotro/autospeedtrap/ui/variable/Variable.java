/*
 * Holds a named value that can travel in a Bundle as a Parcelable. toString returns the value, so
 * an ArrayAdapter shows the value, while getName gives the key.
 */
package com.zenrotro.autospeedtrap.ui.variable;

import android.os.Parcel;
import android.os.Parcelable;

public class Variable implements Parcelable {

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Variable> CREATOR = new Parcelable.Creator<Variable>() {
        @Override
        public Variable createFromParcel(Parcel source) {
            return new Variable(source);
        }

        @Override
        public Variable[] newArray(int size) {
            return new Variable[size];
        }
    };

    private String name = "";
    private String value = "";

    /**
     * Instantiates a new Variable.
     */
    public Variable() {
    }

    /**
     * Instantiates a new Variable.
     *
     * @param name  the name
     * @param value the value
     */
    public Variable(String name, String value) {
        // Null arguments keep the empty-string defaults, so name and value are not null after this
        // constructor.
        if (name != null) {
            this.name = name;
        }
        if (value != null) {
            this.value = value;
        }
    }

    protected Variable(Parcel in) {
        // Reads in the same order writeToParcel writes, name then value; changing one order
        // without the other swaps the two fields.
        this.name = in.readString();
        this.value = in.readString();
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
    }
}
