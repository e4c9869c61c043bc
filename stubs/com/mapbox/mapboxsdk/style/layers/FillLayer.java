// Stand-in for the Mapbox Maps SDK 9: a fill layer drawing the polygons of one source.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    private final String sourceId;

    public FillLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }
}
