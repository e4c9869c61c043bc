/*
 * Declares an empty class with no fields or methods.
 */
package jp.co.belralor.android.app.maps.distance;

public class BalloonText {
}
