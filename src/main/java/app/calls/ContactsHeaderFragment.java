/*
 * Builds the header bar of the contacts screen: a hidden search field with its search button, an
 * add-contact button, and a filter button that opens an action popup. refreshPage runs from
 * onCreateView and onResume, and each time passes showActionBarButtons an intent of visibility
 * flags. showActionBarButtons sets each button's visibility and restores the search field from the
 * static searchText. Each edit of the field stores its text in searchText and broadcasts a
 * contact-filter intent when the text changed. actionPopup is created in onCreateView and
 * dismissed in onPause, so the view must be created before the fragment pauses.
 */
package app.calls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import logging.Logger;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import popup.ActionPopup;
import app.util.ResourceUtils;

public class ContactsHeaderFragment extends BaseFragment {
    /**
     * Static, so one value is shared by all instances and survives view recreation;
     * showActionBarButtons uses it to refill the search field, and the TextWatcher writes it on
     * each edit.
     */
    private static String searchText;

    private EditText searchInput;
    private ImageButton searchButton;
    private ImageButton addContactButton;
    private ImageButton filterButton;
    private ActionPopup actionPopup;

    public ContactsHeaderFragment() {
        Logger.debug("CONTAINER", "Constructor Container Footer Fragment");
    }

    public static final ContactsHeaderFragment newInstance() {
        Logger.debug("CONTAINER", "ContainerHeaderFragment > newInstance");
        return new ContactsHeaderFragment();
    }

    /**
     * Reads three boolean extras, and any missing extra counts as false, which hides that button.
     * The views assigned in onCreateView must exist first, or the first visibility call
     * dereferences null.
     */
    private void showActionBarButtons(Intent intent) {
        if (intent == null) {
            Logger.error("MobileVOIP",
                    "Missing intent for showing ActionBar Buttons");
            return;
        }

        boolean isSearchButtonVisible = intent.getBooleanExtra(
                "SearchButtonVisible", false);
        boolean isAddContactButtonVisible = intent.getBooleanExtra(
                "AddContactButtonVisible", false);
        boolean isFilterContactButtonVisible = intent.getBooleanExtra(
                "FilterContactButtonVisible", false);

        // The field starts hidden and is shown again below only when search is allowed and saved
        // text exists.
        searchInput.setVisibility(View.GONE);
        Logger.debug("CONTAINER",
                "[" + getClass().getName()
                        + "] > showActionBarButtons() > search: "
                        + Boolean.toString(isSearchButtonVisible)
                        + ", add contact: "
                        + Boolean.toString(isAddContactButtonVisible)
                        + ", filter contact: "
                        + Boolean.toString(isFilterContactButtonVisible));

        if (isSearchButtonVisible) {
            searchButton.setVisibility(View.VISIBLE);
            final String text = searchText;
            Logger.info("SEARCH", "SearchText: " + text);
            // With searchText "ann" the field is filled and shown; with null or "" it stays hidden
            // until the search button is tapped. setText runs the TextWatcher, which stores the
            // text again and broadcasts only if the field held other text.
            if ((text != null) && (text.length() != 0)) {
                searchInput.setText(text);
                searchInput.setVisibility(View.VISIBLE);
            } else {
                searchInput.setVisibility(View.GONE);
            }
        } else {
            // With search hidden, the call-history filter is reset to an empty string.
            getApp().callHistoryModel.setFilter("");
            searchButton.setVisibility(View.GONE);
        }

        if (isAddContactButtonVisible) {
            addContactButton.setVisibility(View.VISIBLE);
        } else {
            addContactButton.setVisibility(View.GONE);
        }

        if (isFilterContactButtonVisible) {
            filterButton.setVisibility(View.VISIBLE);
        } else {
            filterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static so the layout can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_container_header;
    }

    /**
     * Returns false before onCreateView has run (searchInput is null) and when the field is empty.
     */
    public boolean hasSearchText() {
        if (searchInput == null) {
            return false;
        }

        Editable editable = searchInput.getText();
        if (editable != null) {
            return !editable.toString().isEmpty();
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutIds(), container, false);

        searchButton = view.findViewById(R.id.imagebuttonsearch);
        searchButton.setColorFilter(ResourceUtils.getColor(
                getBaseActivity(), R.color.ContentImage));

        searchInput = view.findViewById(R.id.edittextsearchinput);

        // The tap reveals the field and requests focus; the focus listener below then shows the
        // keyboard.
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.debug("CONTAINER", "["
                        + getClass().getName()
                        + "] > onClick() -> Search Contact");
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();

                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
            }
        });

        // On losing focus the field is hidden only if it is empty, and the keyboard is hidden
        // either way; on gaining focus the keyboard is requested implicitly. Both paths need
        // getActivity() to be non-null.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v,
                                      boolean hasFocus) {
                if (!hasFocus) {
                    searchInput.clearFocus();
                    if ((searchInput.getText() == null)
                            || (searchInput.getText().length() == 0)) {
                        searchInput.setVisibility(View.GONE);
                    }
                    ((InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    return;
                }
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                        searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            // Holds the text as it was before the current edit; beforeTextChanged sets it and
            // afterTextChanged compares against it.
            String previousText = "";

            public void afterTextChanged(Editable editable) {
                Logger.debug(
                        "CONTAINER",
                        "["
                                + getClass().getName()
                                + "] > afterTextChanged() -> old: '"
                                + previousText + "', new: '"
                                + editable.toString() + "'");

                // Stored on every change so showActionBarButtons can restore the text after the
                // view is rebuilt.
                ContactsHeaderFragment.searchText = editable.toString();

                // Broadcasts only a real change: going from "an" to "ann" sends SearchText "ann",
                // while setting "ann" over "ann" sends nothing.
                if ((previousText).compareTo(editable.toString()) != 0) {
                    Intent intent = new Intent(
                            "solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");
                    intent.putExtra("UpdateContacts", true);
                    intent.putExtra("SearchText", editable.toString());
                    getBaseActivity().sendBroadcast(intent);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                previousText = s.toString();
                Logger.debug("CONTAINER",
                        "[" + getClass().getName()
                                + "] > beforeTextChanged() -> s: '" + s
                                + "' count: " + count + ", after: " + after);
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Logger.debug("CONTAINER", "["
                        + getClass().getName() + "] > onTextChanged() -> s: '"
                        + s + "' before: " + before + ", count: " + count);
            }
        });

        addContactButton = view.findViewById(R.id.imagebuttoncontactadd);
        addContactButton.setColorFilter(ResourceUtils.getColor(
                getBaseActivity(), R.color.ContentImage));
        addContactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.debug("CONTAINER", "["
                        + getClass().getName()
                        + "] > onClick() -> Add Contact");

                // ACTION_INSERT on the contacts content URI asks a contacts app to open its
                // new-contact editor.
                Intent intent = new Intent(Intent.ACTION_INSERT,
                        ContactsContract.Contacts.CONTENT_URI);
                // A resolvable intent can still fail in startActivity, so that case is caught and
                // shown as a long toast; an intent that no app handles gets a short toast instead.
                if (BaseActivity.isIntentResolvable(getBaseActivity(), intent)) {
                    try {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);

                        getBaseActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        getApp().userControl.showToast(
                                getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed),
                                Toast.LENGTH_LONG, 0);
                    }
                } else {
                    getApp().userControl.showToast(
                            getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed),
                            Toast.LENGTH_SHORT, 0);
                }
            }
        });
        
        // A new popup is made for each created view; onPause dismisses it so it does not stay on
        // screen.
        actionPopup = ActionPopup.create(getBaseActivity());

        filterButton = view.findViewById(R.id.imagebuttoncontactfilter);
        filterButton.setColorFilter(ResourceUtils.getColor(
                getBaseActivity(), R.color.ContentImage));
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.debug("CONTAINER", "["
                        + getClass().getName()
                        + "] > onClick() -> Filter Contact");

                // Clearing the text runs the TextWatcher, which broadcasts an empty filter when
                // the field held text, and then the field is hidden.
                searchInput.setText("");
                searchInput.setVisibility(View.GONE);

                int[] location = new int[2];
                int statusBarHeight = getStatusBarHeight(); // Get the status bar height
                // location[0] is the button's x and location[1] its y on screen. The popup gets
                // the button top minus the status bar, its right edge, its height and the
                // navigation bar height: a button at (900, 120), 96 wide, with a 60 status bar
                // gives show(60, 996, height, navBar).
                v.getLocationOnScreen(location);
                
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);

                actionPopup.show(location[1] - statusBarHeight, location[0] + v.getWidth(), v.getHeight(), getNavigationBarHeight());
            }
        });

        // Sets button visibility and restores saved search text before the view is returned.
        refreshPage(true);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onPause() > ");
        // Relies on onCreateView having set actionPopup; dismissing on pause keeps the popup from
        // staying attached while the fragment is off screen.
        actionPopup.dismiss();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > ");
        // Runs again on resume so the buttons and the saved search text are restored whenever the
        // fragment returns.
        refreshPage(true);
    }

    @Override
    public void refreshPage(boolean visible) {
        // A hidden page returns at once, without calling the base refreshPage and without touching
        // the buttons.
        if (!visible) {
            return;
        }
        super.refreshPage(visible);

        // All three buttons are always enabled here. The intent only carries the flags to
        // showActionBarButtons, which never reads "ShowActionBarButtons".
        Intent intent = new Intent();
        intent.putExtra("ShowActionBarButtons", true);
        intent.putExtra("SearchButtonVisible", true);
        intent.putExtra("AddContactButtonVisible", true);
        intent.putExtra("FilterContactButtonVisible", true);

        showActionBarButtons(intent);
    }
}
