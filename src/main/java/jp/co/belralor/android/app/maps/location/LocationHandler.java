/*
 * Contract for one-shot and continuing location requests with an explicit stop.
 */
package jp.co.belralor.android.app.maps.location;

public interface LocationHandler {

	void requestOne(OnLocationGetListener listener, int timeOutSecond);

	void startRequest(OnLocationGetListener listener, int intervalSecond);

	void stopRequest();

}
