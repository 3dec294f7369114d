package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synomex.model.MapLocationModel;
import com.synomex.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the page's location on a map. "Done" saves the map as a PNG in the app folder, names it in
 * the model (mapFileName) and returns the model under request code 8000; back returns it cancelled.
 */
public class LocationServiceActivity extends BaseActivity2 implements OnMapReadyCallback {

    private static final int REQUEST_CODE = 8000;

    private MapView mapView;
    private GoogleMap googleMap;
    private MapLocationModel mapLocationModel;

    public static void start(Activity activity, MapLocationModel mapLocationModel) {
        activity.startActivityForResult(newIntent(activity, mapLocationModel), REQUEST_CODE);
    }

    public static void start(Fragment fragment, MapLocationModel mapLocationModel) {
        fragment.startActivityForResult(newIntent(fragment.getActivity(), mapLocationModel), REQUEST_CODE);
    }

    private static Intent newIntent(Activity activity, MapLocationModel mapLocationModel) {
        Intent intent = new Intent(activity, LocationServiceActivity.class);
        intent.putExtra("mapLocationModel", mapLocationModel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapLocationModel = getIntent().getParcelableExtra("mapLocationModel");
        mapView = new MapView(this);
        setContentView(mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        LatLng position = new LatLng(mapLocationModel.getLatitude(), mapLocationModel.getLongitude());
        googleMap.addMarker(new MarkerOptions().position(position));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1 && googleMap != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    saveAndFinish(bitmap);
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveAndFinish(Bitmap bitmap) {
        String fileName = "map_" + System.currentTimeMillis() + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(AppUtils.getAppDirectory(), fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            mapLocationModel.setMapFileName(fileName);
            setResult(RESULT_OK, new Intent().putExtra("mapLocationModel", mapLocationModel));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED, new Intent().putExtra("mapLocationModel", mapLocationModel));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra("mapLocationModel", mapLocationModel));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
