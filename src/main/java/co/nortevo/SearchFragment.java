/*
 * Shows a searchable list of channels or buddies, chosen by the "frag" argument, and lets the user
 * join or add a picked entry after a yes/cancel dialog. Every change to the search field, and an
 * empty query at creation, starts a SearchList task that sends the query to searchUrl and rebuilds
 * the shared contacts list from the reply. ContactsListAdapter renders that list and starts one
 * ShowContactPhoto task per bound row to load its icon. Confirming a row starts JoinChannel with
 * the item's id, which returns to the chat list on a success reply. The static INSTANCE points at
 * this fragment only while it is resumed.
 */
package co.nortevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.nortevo.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set in onResume and cleared in onPause, so isInstanciated and instance report this fragment
	 * only between those two callbacks.
	 */
	private static SearchFragment INSTANCE = null;
	private View view;
	private LayoutInflater mInflater;	
	private ArrayList<ConfItem> contacts;
	private ContactsListAdapter listAdapter;
	private ListView contactsList;
	private EditText searchField;
	private TextView btnBack;
	private TextView noContact;
	/**
	 * All three are picked once in onCreateView from the "frag" argument and read later by the
	 * tasks and the confirm dialog.
	 */
	private String searchUrl, joinUrl, alertMessage;
	private ImageView clearSearchField;
	private ProgressBar loadingSpinner;
	
	final static boolean isInstanciated() {
		return INSTANCE != null ;
	}
	
    public final static SearchFragment instance() {
        return INSTANCE;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        
        view = inflater.inflate(R.layout.search_list, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        
        searchField = (EditText) view.findViewById(R.id.searchField);
        noContact = (TextView) view.findViewById(R.id.noContact);
        btnBack = (TextView) view.findViewById(R.id.back);
        contactsList = (ListView) view.findViewById(R.id.contactsList);
        clearSearchField = (ImageView) view.findViewById(R.id.clearSearchField);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner); 
        
        Bundle args = getArguments();
        if (args != null) {
        	// Frag 0 sets up channel search and join, and frag 1 sets up buddy search and add.
        	int frag = args.getInt("frag");
        	if(frag==0) {
        		title.setText(R.string.join_channel);
        		searchField.setHint(R.string.find_channel);
        		searchUrl = getResources().getString(R.string.channel_search_url);
        		joinUrl = getResources().getString(R.string.channel_join_url);
        		alertMessage = "Join Channel: ";
        	}
        	else if(frag==1){
        		title.setText(R.string.add_buddy);
        		searchField.setHint(R.string.find_buddy);
        		searchUrl = getResources().getString(R.string.buddy_search_url);
        		joinUrl = getResources().getString(R.string.buddy_add_url);
        		alertMessage = "Add buddy: ";
        	}
        }
        // This one list object is filled by SearchList, indexed by onItemClick and handed to each
        // new adapter, so all three see the same items.
        contacts = new ArrayList<ConfItem>();
        
        btnBack.setOnClickListener(this);
        contactsList.setOnItemClickListener(this);
        clearSearchField.setOnClickListener(this);
        searchField.requestFocus();
        
        // Each edit, including clearing the field, starts its own search request, since
        // afterTextChanged runs once per change.
        searchField.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				searchContacts(searchField.getText().toString());
            }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });        
       
        // Loads the initial list with an empty query before the user types anything.
        searchContacts("");
        return view;
    }
    
	public void onClick(View v){
		int id = v.getId();
		if(id == R.id.clearSearchField) {
			// Setting empty text fires the TextWatcher, which reruns the search with "".
			searchField.setText("");
		}
		else if(id == R.id.back) {
			//Hide sw keyboard
			InputMethodManager imm = (InputMethodManager)MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
	        // The keyboard is hidden with the fragment root's window token before MainActivity
	        // switches to the chat list.
	        imm.hideSoftInputFromWindow(SearchFragment.this.view.getWindowToken(), 0);
	        MainActivity.instance().displayChatList();
		}
	}
	
	private void searchContacts(String search) {
		noContact.setVisibility(View.GONE);
		loadingSpinner.setVisibility(View.VISIBLE);
		// The spinner shown here is hidden again in SearchList.onPostExecute, whatever the reply.
		new SearchList().execute(new String[] { search });
	}
	
	public void onItemClick(AdapterView<?> a, View view, int position, long id) {
		// Position indexes contacts directly, which works because the adapter is built over this
		// same list.
		final ConfItem contact = contacts.get(position);
		//Hide sw keyboard
		InputMethodManager imm = (InputMethodManager)MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        		
		new AlertDialog.Builder(MainActivity.instance())
        .setTitle(alertMessage)
        .setMessage(contact.getContact())
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Only the item's id is sent; the dialog shows alertMessage as title and the
            	// item's name as message.
            	new JoinChannel().execute(new String[] { contact.getId() });
            }
        })
        .setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            }
        })
        .show();
	}
	
    class ConfItem {
    	String Id;
    	String contact;
    	/**
    	 * Arguments are (name, id), the reverse of the id=name order in the search reply.
    	 */
    	ConfItem(String c, String i) {
    		contact = c;
    		Id = i;
        }

		public String getContact() {
    		return contact;
    	}

    	public String getId() {
    		return Id;
    	}
    }

    class JoinChannel extends AsyncTask<String, Void, String> {
    	@Override
 	    protected String doInBackground(String... confIds) {
    		// Starting from "" means a failed request yields "" rather than null, and an empty
    		// reply matches none of the branches below, so nothing happens.
    		String reply="";
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("Identity", MainActivity.me));
				nameValuePairs.add(new BasicNameValuePair("Id", confIds[0]));
				reply = Zing.httpsRequest(MainActivity.instance(), joinUrl, nameValuePairs); 
			}
			catch (Exception e) { e.printStackTrace(); }
	        return reply;
    	}
	    protected void onPostExecute(String reply) {
	        super.onPostExecute(reply);
	        if (reply == null) return;
	        if(MainActivity.instance()==null) return;
	        
	        // JOINED, ADDED and ALREADY all lead back to the chat list, NOTFOUND shows an error
	        // dialog, and any other reply is ignored.
	        if(reply.equals("JOINED")) {		      
	        	MainActivity.instance().displayChatList();
	        }
	        else if(reply.equals("ADDED")) {		      
	        	MainActivity.instance().displayChatList();
	        }
	        else if(reply.equals("ALREADY")) {		      
	        	MainActivity.instance().displayChatList();
	        }
	        else if(reply.equals("NOTFOUND")) {		      
	        	if(MainActivity.instance() == null) return;
	    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance());
	    		builder.setMessage("Error: Not found - deleted or removed.");
	    		builder.setPositiveButton(R.string.OK,
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}
	    			});
	    		builder.create().show();
	        }
	    }
	}
    
    class SearchList extends AsyncTask<String, Void, String> {
    	@Override
 	    protected String doInBackground(String... args) {
    		// As in JoinChannel, a caught exception leaves the reply empty, which onPostExecute
    		// shows as the "no contact" state.
    		String reply="";
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("Identity", MainActivity.me));
				nameValuePairs.add(new BasicNameValuePair("Search", args[0]));
				reply = Zing.httpsRequest(MainActivity.instance(), searchUrl, nameValuePairs); 
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	        return reply;
    	}
	    protected void onPostExecute(String reply) {
	        super.onPostExecute(reply);
	        loadingSpinner.setVisibility(View.GONE);
	        // An empty reply hides the list and shows noContact without touching the existing
	        // contacts.
	        if (reply == null || reply.length()<1) {
	        	contactsList.setVisibility(View.INVISIBLE);
		        noContact.setVisibility(View.VISIBLE);
	        	return;
	        }
	        if(MainActivity.instance()==null) return;
	        // Clearing first makes each reply replace the previous results instead of appending to
	        // them.
	        contacts.clear();
	        // Response is a list of id=name pairs joined by '&'
	        String[] contactList = reply.split("&");
			if(contactList.length>0) {
				for(String contactListItem : contactList) {
					// For example "7=Alice%20B&9=Bob" gives the items (Alice B, 7) and (Bob, 9);
					// an entry without '=' splits into one part and is skipped.
					String[] contactIdPair = contactListItem.split("=");
					if(contactIdPair.length>=2) {
						// Both halves are percent-decoded separately, so an encoded '&' or '='
						// inside a name does not break the splitting.
						String contact = Uri.decode(contactIdPair[1]);
						String id = Uri.decode(contactIdPair[0]);
						ConfItem contactItem = new ConfItem(contact, id);
						contacts.add(contactItem);
					}
				}
				contactsList.setVisibility(View.VISIBLE);
		        noContact.setVisibility(View.GONE);
			}
            // A new adapter is built over the same contacts list on every reply, so the rows
            // always reflect the latest parse.
            listAdapter = new ContactsListAdapter(MainActivity.instance(), R.layout.search_cell, contacts);
            contactsList.setAdapter(listAdapter);
	    }
	}
    
	/**
	 * Caches the two child views of a row and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {
        public TextView name;
        protected RoundedImageView icon;
        
        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            icon = (RoundedImageView) view.findViewById(R.id.icon);  
        }
    }
	
	class ContactsListAdapter extends ArrayAdapter<ConfItem> {
		private List<ConfItem> contacts;
		private int cell_resId;
        private Context context;  
        
        ContactsListAdapter(Context context, int cell_resId, List<ConfItem> items) {
            super(context, cell_resId, items);
            this.context = context;
            this.cell_resId = cell_resId;
            this.contacts = items;
        }
        
        @Override
        public int getCount() {
            return contacts.size();
        }

       @Override
        public ConfItem getItem(int pos) {
            return contacts.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The id is just the row position, so it changes when the list is rebuilt.
            return pos;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        public View getView(int pos, View view, ViewGroup parent) {
            ConfItem item = getItem(pos);
            // A null view means no recycled row is available, so a new cell is inflated and given
            // its holder.
            if (view == null) {
                view = mInflater.inflate(cell_resId, parent, false);
                view.setTag(new ViewHolder(view));
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.name.setText(item.getContact());
            
            // Resetting to the placeholder first keeps a recycled row from showing the previous
            // item's photo while the new one loads.
            holder.icon.setImageResource(R.drawable.unknown_small);
            // Tagging the view with its current item lets ShowContactPhoto tell whether the row
            // still shows that item when the photo arrives.
            holder.icon.setTag(item);
            new ShowContactPhoto().execute(item, holder.icon, context);
            
            return view;
        }
    }
	
	/**
	 * Expects its parameters in the order item, image view, context, as passed by getView.
	 */
	private class ShowContactPhoto extends AsyncTask<Object, Void, Bitmap> {
        RoundedImageView mImageView;
        ConfItem contact;

        @Override
        protected Bitmap doInBackground(Object... params) {
        	Bitmap bm = null;
        	contact = (ConfItem)params[0];
            mImageView = (RoundedImageView)params[1];
            
            // The photo is looked up by the item's id; a null result leaves the placeholder in
            // place.
            bm = GappUtils.getContactPhoto((Context)params[2], contact.getId());
            if(bm!=null) return bm;
            
            return null;
        }
        /**
         * The tag is compared by reference, so a row rebound to a different item, even one with
         * equal fields, drops the late bitmap.
         */
        protected void onPostExecute(Bitmap result) {
            // Only apply if the view still shows the same item
            if(result!=null && mImageView.getTag() == contact) {
                mImageView.setImageBitmap(result);
            }
        }

    }
	
	 @Override
	 public void onResume() {
		// INSTANCE is set before MainActivity is told to select the CHANSEARCH menu entry, so code
		// it triggers already sees this fragment.
		INSTANCE  = this;
		super.onResume();
		if(MainActivity.instance()!=null) {
			MainActivity.instance().selectMenu(FragmentsAvailable.CHANSEARCH);
		}
	 }

	 @Override
	 public void onPause() {
		// Clearing here makes isInstanciated false whenever the fragment is not in the foreground.
		INSTANCE = null;
		super.onPause();
	 }
}
