/*
 * Shows the user's mailbox profiles in a list and passes a tapped profile to the host activity,
 * which must implement ProfileSelectListener. The listener is bound in onAttach and cleared in
 * onDetach, so clicks are only forwarded while the fragment is attached. onCreateView builds the
 * list with an add-account footer and wires the feedback and settings entries. It also creates a
 * fresh adapter, which onDestroyView releases, so each created view owns exactly one adapter.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.AccountListAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.ProfileSelectListener;
import ru.pelraro.util.Flurry;

public class AccountsFragment extends Fragment {

    private ProfileSelectListener listener;
    private ListView accountList;
    private AccountListAdapter adapter;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host that does not implement the interface fails here at attach time, with a
        	// message naming the activity, rather than later on the first click.
        	listener = (ProfileSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + ProfileSelectListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
    	// Drops the reference to the activity once the fragment leaves it.
    	listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);
        view.findViewById(R.id.feedback_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		        openFeedback();
		    }
		}); 
        view.findViewById(R.id.settings_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		        openSettings();
		    }
		});

        accountList = (ListView) view.findViewById(R.id.account_list);
        View createNewAccount = createAddAccountItem();
        createNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });
        // The footer is added before setAdapter, which older platform versions require for
        // footers. Its own click listener starts the add-account flow.
        accountList.addFooterView(createNewAccount);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Reads the item through the list's own adapter, which accounts for the footer:
                // with no headers, position 0 is the first profile from AccountListAdapter.
                MailboxProfile selectedProfile = (MailboxProfile) adapterView.getAdapter().getItem(position);
                listener.onProfileSelected(selectedProfile);
            }
        });

        adapter = new AccountListAdapter(getActivity().getApplicationContext());
        accountList.setAdapter(adapter);        
        return view;
    }

    private View createAddAccountItem() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent so the ListView supplies its own layout params when it adds
        // the footer.
        return inflater.inflate(R.layout.account_add_list_item, null, false);
    }

    private void addAccount() {
        AccountManager accountManager = AccountManager.get(getActivity());
        // Passing the activity lets the account manager launch the authenticator's add-account
        // screen directly. No callback is given, so the result is not observed here.
        accountManager.addAccount("com.my.mail", "ru.pelraro",
                null, null, getActivity(), null, null);
    }

    @Override
    public void onDestroyView() {
    	// Pairs with the adapter created in onCreateView.
    	adapter.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {        
        super.onDestroy();
    }

    private void openSettings() {
		Flurry.logSettingsView();
		Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(settingsIntent);
	}
	
	private void openFeedback() {
		Flurry.logAccountListFeedback();
		// The action name comes from a string resource and is resolved implicitly. startActivity
		// throws ActivityNotFoundException if nothing handles it.
		Intent feedback = new Intent(getString(R.string.action_feedback));
		feedback.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(feedback);
	}
}
