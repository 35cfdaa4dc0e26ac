package com.zalnovio.app.pages.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * This activity is used to display a tapped location or poi (among other
 * location related data) over a map.
 * 
 */
public class MapsActivity extends MapActivity {
    private static final int BALLON_BOTTOM_OFFSET = 5;

    private static final int INITIAL_MAP_ZOOM = 17;

    /**
     * Header and Footer size will be sent to this activity with this as this
     * key.
     */
    public static final String FOOTER_AND_HEADER_SIZE_KEY = "dimensions";

    /**
     * Location will be sent to this activity with this as its key.
     */
    public static final String POINT_KEY = "location";

    /**
     * Point title will be sent to this activity with this as its key.
     */
    public static final String POINT_TITLE_KEY = "title_key";

    /**
     * Point address will be sent to this activity with this as its key.
     */
    public static final String POINT_ADDRESS_KEY = "address_key";

    /**
     * The previous activity will send us how to animate when we close.
     */
    public static final String EXTRA_BACK_TRANSITION = "extranAnimate";

    /**
     * This value means no animation when we go back
     */
    public static final int NO_TRANSITION = -1;

    /**
     * The activity finished because the user pressed "back"
     */
    public static final int BACK_BUTTON_PRESSED = 2;

    private MapView mMapView;

    private int mBackTransition;

    private long downTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_view);

        // Use the MapView from the layout XML file
        mMapView = (MapView) findViewById(R.id.mapview);

        int headerHeight = 0;
        int footerHeight = 0;
        int statusBarHeight = 0;
        int mapHeight;

        GeoPoint geoPoint = null;
        String pointTitle = null;
        String pointAddress = null;

        // Balloon init
        Drawable pointMarker = getResources().getDrawable(R.drawable.ic_location);
        BalloonOverlay balloonOverlay = new BalloonOverlay(pointMarker, mMapView);
        balloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);
        // End of balloon init

        mBackTransition = getIntent().getIntExtra(EXTRA_BACK_TRANSITION, NO_TRANSITION);

        // Get map args
        Intent intent = getIntent();
        if (intent != null) {
            int[] dimensions;

            // Get header - footer dimensions
            dimensions = intent.getIntArrayExtra(FOOTER_AND_HEADER_SIZE_KEY);
            if (dimensions != null) {
                // The array must hold at least three values in the order header, footer, status
                // bar.
                headerHeight = dimensions[0];
                footerHeight = dimensions[1];
                statusBarHeight = dimensions[2];
            }

            // Calculate map height and adjust its size and place
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = getWindow().getAttributes();

            params.width = WindowManager.LayoutParams.MATCH_PARENT;

            // Map height is what remains of the display after status bar, header and footer; for
            // example 800 - 25 - 50 - 60 gives 665.
            mapHeight = display.getHeight();
            mapHeight -= statusBarHeight;
            mapHeight -= headerHeight;
            mapHeight -= footerHeight;

            params.height = mapHeight;
            params.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;

            // Offset the top of the map so that it starts where header ends.
            params.y = statusBarHeight + headerHeight;

            // Get map location
            double[] location = intent.getDoubleArrayExtra(POINT_KEY);
            if (location != null) {
                // The map API takes microdegrees, so 32.08 degrees becomes 32080000.
                geoPoint = new GeoPoint((int) (location[0] * 1E6), (int) (location[1] * 1E6));
            }

            pointTitle = intent.getStringExtra(POINT_TITLE_KEY);
            pointAddress = intent.getStringExtra(POINT_ADDRESS_KEY);

            // Clear the intent once its extras have been read
            setIntent(null);
        }

        // gesture detection
        final GestureDetector gestureDetector = new GestureDetector(this,
                new MyGestureDetector());
        View.OnTouchListener rootListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        mMapView.setOnTouchListener(rootListener);
        // end of gesture detection

        Window win = getWindow();
        // Not touch modal with no dimming lets touches outside the resized window reach the views
        // behind it.
        win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        if (geoPoint != null) {
            MapController mapController;

            mapController = mMapView.getController();

            mapController.animateTo(geoPoint);
            mapController.setZoom(INITIAL_MAP_ZOOM);

            OverlayItem overlayitem = new OverlayItem(geoPoint, pointTitle, pointAddress);
            balloonOverlay.addOverlay(overlayitem);

            mMapView.getOverlays().add(balloonOverlay);
        }
    }

    public void sendNavigationIntent(final GeoPoint point, String address) {
        final Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW);
        if (!Utils.isBlankString(address)) {
            // A non-blank address is used as an encoded geo query.
            String uriString = "geo: 0,0?q=" + Uri.encode(address);
            navIntent.setData(Uri.parse(uriString));
            startActivity(navIntent); 
        } else {
            // The geocoder does network work, so the lookup runs off the UI thread; startActivity
            // is then called from that thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String adressString = DecodeAddress(point);
                    String uriString;
                    if (adressString == null) {
                        // A geo URI takes degrees; the point holds microdegrees.
                        uriString = "geo: " + point.getLatitudeE6() / 1e6 + "," + point.getLongitudeE6() / 1e6 + "?z=18";
                    } else {
                        uriString = "geo: 0,0?q=" + Uri.encode(adressString);
                    }
                    navIntent.setData(Uri.parse(uriString));
                    startActivity(navIntent);
                }
            }).start();
        }
    }

    public String DecodeAddress(GeoPoint point) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String addressString = null;
        List<Address> addresses = null;
        try {
            // Up to 100 results are asked for, but only the first is used.
            addresses = geocoder.getFromLocation(point.getLatitudeE6() / 1e6,
                    point.getLongitudeE6() / 1e6, 100);
        } catch (IOException e) {
            // A geocoder I/O failure yields null, as does an empty result.
            return addressString;
        }

        if (addresses == null || addresses.size() == 0) {
            return null;
        } else {
            Address address = addresses.get(0);
            addressString = "";
            // Fetch the address lines and join them with commas
            for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
                addressString += address.getAddressLine(j) + ",";
            }
            // Each line adds a trailing comma, so the last character is removed; for lines "A" and
            // "B" the result is "A,B".
            if (addressString.length() == 0) {
                return null;
            }
            addressString = addressString.substring(0, addressString.length() - 1);
        }

        return addressString;
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The result code tells the caller the map closed because of back.
            setResult(BACK_BUTTON_PRESSED, null);

            finish();
            if (mBackTransition != NO_TRANSITION) {
                // The transition is applied right after finish so the closing animation uses it.
                overridePendingTransition(0, mBackTransition);
            }

            handled = true;
            break;
        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Balloons are hidden only when this tap's press came after the overlay's recorded tap
            // time, so a tap that opened a balloon does not close it.
            if (downTime > BalloonItemizedOverlay.tapTime) {
                List<Overlay> overLays = mMapView.getOverlays();
                for (Overlay overlay : overLays) {
                    if (overlay instanceof BalloonItemizedOverlay) {
                        ((BalloonItemizedOverlay) overlay).hideBalloon();
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            downTime = System.currentTimeMillis();
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            // Zooms in keeping the tapped point fixed on screen.
            mMapView.getController().zoomInFixing(x, y);
            return super.onDoubleTap(e);
        }
    }
}
