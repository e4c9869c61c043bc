// Stand-in for the Mapbox Maps SDK 9: one named layer property value.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    final String name;
    final T value;

    PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
