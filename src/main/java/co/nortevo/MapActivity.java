/*
 * Shows a contact's position on a Google map, starting from the SIP address and coordinates passed
 * as intent extras. Once the map is ready, on resume and on each presence update for this contact,
 * setInfo refreshes the link-latency indicator and the "last seen" text. If presence carries
 * coordinates, setInfo moves the marker there. The presence listener is added in onResume and
 * removed in onPause.
 */
package co.nortevo;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreListenerBase;
import co.nortevo.core.LinphoneFriend;
import co.nortevo.core.PresenceModel;
import co.nortevo.ui.RoundedImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {
	private GoogleMap googleMap;
	/**
	 * Starts as the intent's coordinates and is replaced by presence coordinates in setInfo.
	 */
	private LatLng location;
	TextView backButton;
	TextView contactName;
	private String contactNum;
	RoundedImageView contactPicture;
	private String  sipUri;
	String latitude, longitude;
	private TextView lastmsBtn;
	private TextView chatInfo;
	private LinphoneCoreListenerBase mListener;
	private static MapActivity instance;
	
	public static MapActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.map);
		
		Bundle extras = getIntent().getExtras(); 
		// Without extras there is nothing to show, so the activity closes before touching any
		// views.
		if (extras == null) {
			finish();
			return;
		}
		sipUri = extras.getString("sipUri");
		latitude = extras.getString("latitude");
		longitude = extras.getString("longitude");
		// The latitude and longitude extras must be numeric strings; Double.parseDouble throws
		// otherwise.
		location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		
		contactName = (TextView) findViewById(R.id.contactName);
		chatInfo = (TextView) findViewById(R.id.chatInfo);
		lastmsBtn = (TextView) findViewById(R.id.lastms);
		
		contactPicture = (RoundedImageView) findViewById(R.id.contactPicture);
		backButton = (TextView) findViewById(R.id.back);		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		contactNum = GappUtils.getUsernameFromAddress(sipUri);
		String contname = GappUtils.getContactNameFromNumber(contactNum, this
				.getApplicationContext());
		contactName.setText(contname);
		// Tagging the view with the contact number lets ShowContactPhoto check the view still
		// belongs to that contact.
		contactPicture.setTag(contactNum);
		new ShowContactPhoto().execute(contactPicture);

		// The map is only requested when Play Services are available; otherwise the activity
		// closes here. In that case the listener below is never created.
		if (!GappManager.getInstance().checkPlayServices(this)) {
			finish();
			return;
		}

		// Getting a reference to the map
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		// Getting the Google Map
		supportMapFragment.getMapAsync(this);
		
		mListener = new LinphoneCoreListenerBase(){
			@Override
			public void notifyPresenceReceived(LinphoneCore lc,LinphoneFriend lf) {
				String name = lf.getAddress().getUserName();
				// Usernames are compared case-insensitively, so presence for any other contact is
				// ignored.
				if(sipUri != null && GappUtils.getUsernameFromAddress(sipUri).equalsIgnoreCase(name)) {
					setInfo();
				}
			}

		};
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		initializeMap();
		// setInfo runs only after the map exists because it may call initializeMap, which draws on
		// googleMap.
		setInfo();

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflating the Options Menu xml file
		getMenuInflater().inflate(R.menu.map, menu);
		return true;

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Menu actions are consumed but ignored until onMapReady has supplied the map.
		if (googleMap == null) {
			return true;
		} else if (itemId == R.id.menu_sethybrid) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (itemId == R.id.menu_showtraffic) {
			googleMap.setTrafficEnabled(true);
		} else if (itemId == R.id.menu_zoomin) {
			googleMap.animateCamera(CameraUpdateFactory.zoomIn());
		} else if (itemId == R.id.menu_zoomout) {
			googleMap.animateCamera(CameraUpdateFactory.zoomOut());
		}

		return true;

	}

	private void initializeMap() {

		try {

			// Setting the position for the marker, in place of the one shown before
			googleMap.clear();
			googleMap.addMarker(new MarkerOptions().position(location));

			// Specify the location of the camera. It can be set anywhere on the map.
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));

			// Specify the zoom level of the camera.
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private  void setInfo() {
		chatInfo.setText("");
		LinphoneCore lc = GappManager.getLc();
		LinphoneFriend lf = lc.findFriendByAddress(sipUri);
		if(lf == null) {
			lastmsBtn.setVisibility(View.GONE);
			return;
		}
		
		PresenceModel presenceModel =  lf.getPresenceModel();
		// These locals shadow the latitude and longitude fields, which still hold the intent
		// values.
		String lastms = null,lastSeen = null, latitude = null, longitude = null;
		if(presenceModel == null) {
			lastmsBtn.setVisibility(View.GONE);
		} else {
			lastms = presenceModel.getLastms();
			lastSeen = presenceModel.getLastSeen();
			latitude = presenceModel.getLatitude();
			longitude = presenceModel.getLongitude();
		}
		
		if (lastms != null && lastms.length() != 0) {
			int val = Integer.parseInt(lastms);
			lastmsBtn.setVisibility(View.VISIBLE);
			
			// Lower latency gives a better indicator. For example, 750 ms falls through to
			// indicator_2, and 2000 ms or more gets indicator_0.
			if (val < 500) {
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_3);

			} else if (val < 1000) {
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_2);
			} else if (val < 2000) {
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_1);
			} else {
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_0);
			}

		} else {
			lastmsBtn.setVisibility(View.GONE);

		}
		
		if (lastSeen == null || lastSeen.length() == 0) {
			// Falls back to the core's stored last-seen value when presence has none.
			lastSeen = lc.gappContactGetLastseen(contactNum);
		}

		if (lastSeen != null && lastSeen.length() > 0) {

			String status = "online";
			long sec = Long.parseLong(lastSeen);
			// Under 60 seconds reads "online". For example, 125 gives "last seen 2 minutes ago",
			// 7200 gives "2 hours ago" and 172800 gives "2 days ago". Integer division truncates
			// each value.
			if (sec > 59 && sec < 3600) {
				status = "last seen " + (int) (sec / 60) + " minutes ago";
			} else if (sec > 3509 && sec < 86400) {
				status = "last seen " + (int) (sec / 3600) + " hours ago";
			} else if (sec > 86399) {
				status = "last seen " + (int) (sec / 86400) + " days ago";
			}

			chatInfo.setText(status);
		}

		// Presence coordinates override the intent's location and redraw the marker.
		if (latitude != null && longitude != null) {

			this.location = new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));

			this.initializeMap();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Zing.activityStarted();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Zing.activityStopped();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Zing.setActivityVisible(MapActivity.class.getSimpleName());
		instance = this;
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null) {
			lc.addListener(mListener);
		}
	
		// Before onMapReady, the first refresh is left to that callback.
		if (googleMap != null) {
			setInfo();
		}
	}
	
	@Override
	protected void onPause() {
		Zing.setActivityVisible(null);
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null) {
			lc.removeListener(mListener);
		} // else, if lc is null, we throw away the listener, no need to remove
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	
	/**
	 * An inner class, because it reads contactNum from the activity.
	 */
	private class ShowContactPhoto extends AsyncTask<Object, Void, Bitmap> {

		RoundedImageView mImageView;
		@Override
		protected Bitmap doInBackground(Object... params) {
			mImageView = (RoundedImageView) params[0];
			
			Bitmap photo = null;
			photo = GappUtils.getContactPhoto(MainActivity.instance(),contactNum);
			if (photo != null) {
				return photo;
			} else {
				return null;
			}
		}

		public void onPostExecute(Bitmap image) {
			// When there is no photo, or the tag no longer matches, the generic placeholder image
			// is shown instead.
			if (image != null && mImageView.getTag() == contactNum)
				mImageView.setImageBitmap(image);
			else{
				mImageView.setImageResource(R.drawable.unknown_small);
			}
		}
	}
}
