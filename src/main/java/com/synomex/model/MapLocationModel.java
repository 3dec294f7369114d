package com.synomex.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings a web page hands to a native map or capture screen (title, callbacks, coordinates,
 * list, search, overlay and tracking options), read from the page's JSON. Values live in a Bundle,
 * so the model travels between screens as a Parcelable; options the native code does not copy out
 * are read from the page JSON it keeps.
 */
public class MapLocationModel implements Parcelable {

    private Bundle values = new Bundle();

    public MapLocationModel() {
    }

    /**
     * The page sends 1 to open the device's map app and anything else for the map inside the
     * app, which is 2.
     */
    public static int mapTypeFor(int pageMapType) {
        return pageMapType == 1 ? 1 : 2;
    }

    /**
     * The page JSON kept with the model (the raw request, else the page data), or an empty object.
     */
    private JSONObject pageJson() {
        String text = !TextUtils.isEmpty(getRawJson()) ? getRawJson() : getJson();
        try {
            return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getPageTitle() {
        return values.getString("pageTitle");
    }

    public void setPageTitle(String value) {
        values.putString("pageTitle", value);
    }

    public void setNextButtonTitle(String value) {
        values.putString("nextButtonTitle", value);
    }

    public String getNextRedirectionUrl() {
        return values.getString("nextRedirectionUrl");
    }

    public void setNextRedirectionUrl(String value) {
        values.putString("nextRedirectionUrl", value);
    }

    public String getNextButtonCallback() {
        return values.getString("nextButtonCallback");
    }

    public String getCallback() {
        return values.getString("nextButtonCallback");
    }

    public String getCallbackFunction() {
        return values.getString("nextButtonCallback");
    }

    public void setNextButtonCallback(String value) {
        values.putString("nextButtonCallback", value);
    }

    public String getCancelButtonCallback() {
        return values.getString("cancelButtonCallback");
    }

    public String getBackCallback() {
        return values.getString("cancelButtonCallback");
    }

    public void setCancelButtonCallback(String value) {
        values.putString("cancelButtonCallback", value);
    }

    public void setOfflineDataId(String value) {
        values.putString("offlineDataId", value);
    }

    public String getAppId() {
        return values.getString("appId");
    }

    public void setAppId(String value) {
        values.putString("appId", value);
    }

    public void setReadOnly(boolean value) {
        values.putBoolean("readOnly", value);
    }

    public void setShowCurrentLocation(boolean value) {
        values.putBoolean("showCurrentLocation", value);
    }

    public double getLatitude() {
        return values.getDouble("latitude");
    }

    public double getSourceLatitude() {
        return values.getDouble("latitude");
    }

    public void setLatitude(double value) {
        values.putDouble("latitude", value);
    }

    public double getLongitude() {
        return values.getDouble("longitude");
    }

    public double getSourceLongitude() {
        return values.getDouble("longitude");
    }

    public void setLongitude(double value) {
        values.putDouble("longitude", value);
    }

    public double getDestLatitude() {
        return values.getDouble("destLatitude");
    }

    public double getDestinationLatitude() {
        return values.getDouble("destLatitude");
    }

    public double getEndLatitude() {
        return values.getDouble("destLatitude");
    }

    public void setDestLatitude(double value) {
        values.putDouble("destLatitude", value);
    }

    public double getDestLongitude() {
        return values.getDouble("destLongitude");
    }

    public double getDestinationLongitude() {
        return values.getDouble("destLongitude");
    }

    public double getEndLongitude() {
        return values.getDouble("destLongitude");
    }

    public void setDestLongitude(double value) {
        values.putDouble("destLongitude", value);
    }

    public void setNavDestLatitude(double value) {
        values.putDouble("navDestLatitude", value);
    }

    public void setNavDestLongitude(double value) {
        values.putDouble("navDestLongitude", value);
    }

    public void setColorCode(String value) {
        values.putString("colorCode", value);
    }

    public String getAddressString() {
        return values.getString("addressString");
    }

    public String getAddress() {
        return values.getString("addressString");
    }

    public void setAddressString(String value) {
        values.putString("addressString", value);
    }

    public void setAddress(String value) {
        values.putString("addressString", value);
    }

    public int getMapType() {
        return values.getInt("mapType");
    }

    public void setMapType(int value) {
        values.putInt("mapType", value);
    }

    public void setGetMapSnapShot(boolean value) {
        values.putBoolean("mapSnapshot", value);
    }

    public void setMapSnapshotEnabled(boolean value) {
        values.putBoolean("mapSnapshot", value);
    }

    public boolean isOpenMapApp() {
        return values.getBoolean("openMapApp");
    }

    public boolean isExternalMap() {
        return values.getBoolean("openMapApp");
    }

    public void setOpenMapApp(boolean value) {
        values.putBoolean("openMapApp", value);
    }

    public int getShowDirections() {
        return values.getInt("showDirections");
    }

    public void setShowDirections(int value) {
        values.putInt("showDirections", value);
    }

    public void setSource(String value) {
        values.putString("source", value);
    }

    public String getJson() {
        return values.getString("json");
    }

    public String getRequestJson() {
        return values.getString("json");
    }

    public void setJson(String value) {
        values.putString("json", value);
    }

    public void setJsonData(String value) {
        values.putString("json", value);
    }

    public String getRawJson() {
        return values.getString("rawJson");
    }

    public String getConfigJson() {
        return values.getString("rawJson");
    }

    public void setRawJson(String value) {
        values.putString("rawJson", value);
    }

    public void setImageData(String value) {
        values.putString("imageData", value);
    }

    public String getMapFileName() {
        return values.getString("mapFileName");
    }

    public String getImageName() {
        return values.getString("mapFileName");
    }

    public void setMapFileName(String value) {
        values.putString("mapFileName", value);
    }

    public String getApiName() {
        return values.getString("apiName");
    }

    public String getListFilter() {
        return values.getString("apiName");
    }

    public void setApiName(String value) {
        values.putString("apiName", value);
    }

    public int getLoadNearByPlaces() {
        return values.getInt("loadNearByPlaces");
    }

    public void setLoadNearByPlaces(int value) {
        values.putInt("loadNearByPlaces", value);
    }

    public int getRadius() {
        return values.getInt("radius");
    }

    public void setRadius(int value) {
        values.putInt("radius", value);
    }

    public int getShowTab() {
        return values.getInt("showTab");
    }

    public void setShowTab(int value) {
        values.putInt("showTab", value);
    }

    public String getSearchPlaceholder() {
        return values.getString("searchPlaceholder");
    }

    public void setSearchPlaceholder(String value) {
        values.putString("searchPlaceholder", value);
    }

    public String getSearchTitle() {
        return values.getString("searchTitle");
    }

    public void setSearchTitle(String value) {
        values.putString("searchTitle", value);
    }

    public int getMarkerClickCallback() {
        return values.getInt("markerClickCallback");
    }

    public void setMarkerClickCallback(int value) {
        values.putInt("markerClickCallback", value);
    }

    public int getMapZoomLevel() {
        return values.getInt("mapZoomLevel");
    }

    public void setMapZoomLevel(int value) {
        values.putInt("mapZoomLevel", value);
    }

    public int getShowBottomButton() {
        return values.getInt("showBottomButton");
    }

    public void setShowBottomButton(int value) {
        values.putInt("showBottomButton", value);
    }

    public String getBottomButtonText() {
        return values.getString("bottomButtonText");
    }

    public void setBottomButtonText(String value) {
        values.putString("bottomButtonText", value);
    }

    public int getSelectLocation() {
        return values.getInt("selectLocation");
    }

    public void setSelectLocation(int value) {
        values.putInt("selectLocation", value);
    }

    public int getLiveTracking() {
        return values.getInt("liveTracking");
    }

    public int getLiveTrackingFlag() {
        return values.getInt("liveTracking");
    }

    public void setLiveTracking(int value) {
        values.putInt("liveTracking", value);
    }

    public int getLiveTrackingInterval() {
        return values.getInt("liveTrackingInterval");
    }

    public void setLiveTrackingInterval(int value) {
        values.putInt("liveTrackingInterval", value);
    }

    public int getShowCurrentMarker() {
        return values.getInt("showCurrentMarker");
    }

    public void setShowCurrentMarker(int value) {
        values.putInt("showCurrentMarker", value);
    }

    public void setRequestGuard(int value) {
        values.putInt("requestGuard", value);
    }

    public int getNavigation() {
        return values.getInt("navigation");
    }

    public void setNavigation(int value) {
        values.putInt("navigation", value);
    }

    public int getNavigationMode() {
        return values.getInt("navigationOn");
    }

    public void setNavigationOn(int value) {
        values.putInt("navigationOn", value);
    }

    public String getRecordId() {
        return values.getString("recordId");
    }

    public void setRecordId(String value) {
        values.putString("recordId", value);
    }

    public void setLocationTitle(String value) {
        values.putString("locationTitle", value);
    }

    public void setLocationAddress(String value) {
        values.putString("locationAddress", value);
    }

    public String getMarkerImageUrl() {
        return values.getString("markerImageUrl");
    }

    public String getMarkerIcon() {
        return values.getString("markerImageUrl");
    }

    public void setMarkerImageUrl(String value) {
        values.putString("markerImageUrl", value);
    }

    public String getOverlayPage() {
        return values.getString("overlayPage");
    }

    public void setOverlayPage(String value) {
        values.putString("overlayPage", value);
    }

    public int getShowOverlay() {
        return values.getInt("showOverlay");
    }

    public void setShowOverlay(int value) {
        values.putInt("showOverlay", value);
    }

    public int getOverlaySize() {
        return values.getInt("overlaySize");
    }

    public void setOverlaySize(int value) {
        values.putInt("overlaySize", value);
    }

    public void setMarkerClickShowOverlay(int value) {
        values.putInt("markerClickShowOverlay", value);
    }

    public int getSearchAutoComplete() {
        return values.getInt("searchAutoComplete");
    }

    public void setSearchAutoComplete(int value) {
        values.putInt("searchAutoComplete", value);
    }

    public void setAdminLogin(int value) {
        values.putInt("adminLogin", value);
    }

    public int getTracking() {
        return values.getInt("tracking");
    }

    public int getTrackingFlag() {
        return values.getInt("tracking");
    }

    public void setTracking(int value) {
        values.putInt("tracking", value);
    }

    public int getPlotLocation() {
        return values.getInt("plotLocation");
    }

    public void setPlotLocation(int value) {
        values.putInt("plotLocation", value);
    }

    public int getNavFromCurrentLocation() {
        return values.getInt("navFromCurrentLocation");
    }

    public void setNavFromCurrentLocation(int value) {
        values.putInt("navFromCurrentLocation", value);
    }

    public String getQueryString() {
        return values.getString("queryString");
    }

    public void setQueryString(String value) {
        values.putString("queryString", value);
    }

    public boolean isPlotAddressLocation() {
        return values.getBoolean("plotAddressLocation");
    }

    public void setPlotAddressLocation(boolean value) {
        values.putBoolean("plotAddressLocation", value);
    }

    public String getLocationKey() {
        return pageJson().optString("locationKey", null);
    }

    public String getSearchKey() {
        return pageJson().optString("searchKey", null);
    }

    public String getGeoAddressKey() {
        return pageJson().optString("geoAddressKey", null);
    }

    public String getTrackingUrl() {
        return pageJson().optString("trackingUrl", null);
    }

    public String getUploadCallback() {
        return pageJson().optString("uploadCallback", null);
    }

    public String getUploadKey() {
        return pageJson().optString("uploadKey", null);
    }

    public String getMapFileMediaId() {
        return pageJson().optString("mediaID", null);
    }

    public int getPickMode() {
        return pageJson().optInt("pickMode");
    }

    public int getRequestType() {
        return pageJson().optInt("requestType");
    }

    public int getScreenType() {
        return pageJson().optInt("screenType");
    }

    public int getShowConfirmation() {
        return pageJson().optInt("isShowConfirmation");
    }

    public int getRouteFlag() {
        return pageJson().optInt("isRoute");
    }

    public int getSearchFlag() {
        return pageJson().optInt("isSearch");
    }

    public int getReloadOnSearch() {
        return pageJson().optInt("isReloadOnSearch");
    }

    public int getMapMode() {
        return pageJson().optInt("mapMode");
    }

    public boolean isAddressSearch() {
        return pageJson().optBoolean("isAddressSearch");
    }

    public boolean isExternal() {
        return pageJson().optBoolean("isExternal");
    }

    public String getTab1() {
        return values.getString("tab1");
    }

    public void setTab1(String value) {
        values.putString("tab1", value);
    }

    public String getTab2() {
        return values.getString("tab2");
    }

    public void setTab2(String value) {
        values.putString("tab2", value);
    }

    public boolean isNavigation() {
        return getNavigation() == 1;
    }

    public boolean isMarkerClickShowOverlay() {
        return values.getInt("markerClickShowOverlay") == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(values);
    }

    public static final Creator<MapLocationModel> CREATOR = new Creator<MapLocationModel>() {
        @Override
        public MapLocationModel createFromParcel(Parcel source) {
            MapLocationModel model = new MapLocationModel();
            model.values = source.readBundle(MapLocationModel.class.getClassLoader());
            return model;
        }

        @Override
        public MapLocationModel[] newArray(int size) {
            return new MapLocationModel[size];
        }
    };
}
