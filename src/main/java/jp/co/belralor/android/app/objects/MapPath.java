/*
 * Keeps an ordered list of PathEdges forming a route, a running total of their lengths, and an
 * android Path built from them for drawing. Edges arrive through addGeoPoint, addEdge or
 * fromPointList; makeGraphicPathAll then starts a MakeAllPathTask that fills a fresh Path in the
 * background, and drawGraphicPath strokes whatever that Path holds on the map canvas. The edges
 * list and the Path are each locked while changed, since the task reads them from another thread.
 * destroy nulls both, so it must be the last call made on the object.
 */
package jp.co.belralor.android.app.objects;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.route.activity.RouteResultActivity;

public class MapPath {
	private List<PathEdge> edges = new ArrayList<PathEdge>();
	/**
	 * Running total kept by addEdge, removeLast and clear; getLength computes the same sum by
	 * iterating.
	 */
	private double pathLength = 0.0;
	private MakeAllPathTask drawTask;
	private Path graphicPath = new Path();
	
	
	public void addEdge(PathEdge edge, MapView mapView) {
		synchronized (edges) {
			edges.add(edge);
			pathLength += edge.getLength();
		}
	}
	
	/**
	 * The first point becomes a zero-length edge so getLastPoint and toPointList have a start;
	 * adding A then B gives edges (A,A) and (A,B).
	 */
	public void addGeoPoint(LatLng geoPoint, MapView mapView) {
		LatLng point = getLastPoint();
		// 最初の点のときは同じ地点同士の線にする
		if (point != null) {
			addEdge(new LineEdge(point, geoPoint), mapView);
		}else {
			addEdge(new LineEdge(geoPoint, geoPoint), mapView);
		}
	}
	
	
	public PathEdge getEdge(int index) {
		if (edges == null || edges.size() <= index || index < 0) return null;
		return edges.get(index);
	}
	
	public void makeGraphicPathAll(MapboxMap mapboxMap, MapView mapView, boolean isShowDialog) {
		// Any running task is cancelled first, which also swaps in an empty path, before the new
		// task rebuilds it from all edges.
		if (drawTask != null) drawTask.cancel();
		drawTask = new MakeAllPathTask(mapboxMap, mapView, isShowDialog);
		drawTask.execute();
	}
	
	public void destroy() {
		if (drawTask != null) {
			drawTask.cancel();
			drawTask = null;
		}
		if (edges != null) {
			synchronized (edges) {
				edges.clear();
			}
			edges = null;
		}
		if (graphicPath != null) {
			synchronized (graphicPath) {
				graphicPath.reset();
				graphicPath = null;
			}
		}
		pathLength = 0;
	}
	
	public void drawGraphicPath(Canvas canvas, MapboxMap mapboxMap, MapView mapView) {
		if (graphicPath == null || graphicPath.isEmpty()) return;
		synchronized (graphicPath) {
			// The canvas is shifted to the screen position of Utils.GEO_ORG, so the path's
			// coordinates are taken relative to that point.
			PointF centerPoint = mapboxMap.getProjection().toScreenLocation(Utils.GEO_ORG);
			canvas.save();
			canvas.translate(centerPoint.x, centerPoint.y);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// A thin dark translucent line is drawn first and the thick red stroke over it.
			paint.setColor(Color.argb(120, 20, 20, 20));
			paint.setStrokeWidth(3);
			canvas.drawPath(graphicPath, paint);
			paint.setColor(Color.argb(180, 255, 0, 0));
			paint.setStrokeWidth(12);
			canvas.drawPath(graphicPath, paint);
			canvas.restore();
		}
	}
	
	public int getEdgesNum() {
		return edges.size();
		
	}
	
	public void removeLast() {
		synchronized (edges) {
			if (getEdgesNum() > 0) {
				// The length is subtracted before the edge is removed, while it can still be read.
				pathLength -= edges.get(getEdgesNum() - 1).getLength();
				edges.remove(getEdgesNum() - 1);
			}
		}
	}
	
	public void clear() {
		synchronized (edges) {
			edges.clear();
		}
		resetPath();
		pathLength = 0;

	}
	public void resetPath() {
		synchronized (graphicPath) {
			graphicPath.reset();
		}

	}
	
	// 最後の地点を取得
	public LatLng getLastPoint() {
		if (getEdgesNum() == 0) return null;
		return edges.get(getEdgesNum() - 1).getEndPoint();
	}
	
		

	public double getLength() {
		double length = 0;
		for (PathEdge edge: edges) {
			length += edge.getLength();
		}
		return length;
	}
	
	public double getPathLength() {
		return pathLength;
	}
	
	public List<LatLng> toPointList() {
		List<LatLng> result = new ArrayList<LatLng>();
		// The start of the first edge plus the end of every edge; edges (A,A) and (A,B) give [A,
		// A, B].
		if (edges.size() > 0) result.add(edges.get(0).getStartPoint());
		for (int i = 0; i < edges.size(); i++) {
			result.add(getEdge(i).getEndPoint());
		}
		return result;
	}
	
	public static MapPath fromPointList(List<LatLng> points, MapView mapView) {
		MapPath mapPath = new MapPath();
		// An empty list returns null; one point gives a single zero-length edge and n points give
		// n - 1 edges.
		if (points.size() == 0) return null;
		if (points.size() == 1) {
			mapPath.addEdge(new LineEdge(points.get(0), points.get(0)), mapView);
			return mapPath;
		}
		for (int i = 0; i < points.size() - 1; i++) {
			mapPath.addEdge(new LineEdge(points.get(i), points.get(i + 1)), mapView);
		}
		return mapPath;
	}
	
	
	
	
	
	//--------------------------------------------
	//              タスク関係
	//--------------------------------------------
	
	class MakeAllPathTask extends AsyncTask<Void, Void, Void> {
		MapboxMap mapboxMap;
		MapView mapView;
		ProgressDialog dialog;
		boolean isShowDialog;
		Path taskPath;

		static final int INVALIDET_PER = 200;
		MakeAllPathTask(MapboxMap mapboxMap, MapView mapView, boolean isShowDialog) {
			dialog = new ProgressDialog(RouteResultActivity.instance);
			this.mapView = mapView;
			this.mapboxMap = mapboxMap;
			this.isShowDialog = isShowDialog;
		}
		@Override
		protected void onPreExecute() {
			// graphicPath is replaced rather than reset, and taskPath keeps the new object so
			// doInBackground fills exactly the Path that drawGraphicPath reads.
			synchronized (graphicPath) {
				graphicPath = new Path();
				taskPath = graphicPath;
			}
			if (isShowDialog) {
				dialog.setMessage("ルート描画中です...");
				dialog.show();
			}

		}
		@Override
		protected Void doInBackground(Void... params) {
			List<PathEdge> taskEdges = edges;
			if (taskEdges == null) return null;
			// Edges are taken one at a time under the list's lock, and the index is checked
			// against the current size because removeLast or clear may shrink the list meanwhile.
			for (int i = taskEdges.size() - 1; i >= 0; i--) {
				if (isCancelled()) return null;
				PathEdge edge = null;
				synchronized (taskEdges) {
					if (i < taskEdges.size()) edge = taskEdges.get(i);
				}
				if (edge != null) {
					synchronized (mapView) {
						synchronized (taskPath) {
							edge.addToGraphicPath(mapboxMap, mapView, taskPath);
						}
					}
				}
			}
			// The view is invalidated once, after all edges are added, through onProgressUpdate.
			publishProgress();
			return null;
		}
		
		public void cancel() {
			// Pointing graphicPath at an empty Path stops the partial result from being drawn,
			// since the task appends only to taskPath.
			synchronized (graphicPath) {
				graphicPath = new Path();
			}
			mapView.invalidate();
			if (dialog.isShowing()) dialog.dismiss();
			super.cancel(true);
		}
		
		@Override
		protected void onProgressUpdate(Void... params) {
			mapView.invalidate();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mapView.invalidate();
			if (dialog.isShowing()) dialog.dismiss();
		}
	}
	


}
