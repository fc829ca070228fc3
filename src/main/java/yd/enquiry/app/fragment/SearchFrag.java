/*
 * Runs a keyword search screen with a list of past keywords. onAttach opens the local database and
 * loads the saved keywords into the list's adapter. onCreateView wires the spinner, the list and
 * the keyboard's Go or Enter key. Each path that starts a search ends in submit. submit saves a
 * keyword to the history the first time it is searched, then opens a result screen chosen by the
 * spinner position.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;

import java.util.ArrayList;
import java.util.List;

import yd.enquiry.app.R;
import yd.enquiry.app.model.SearchText;

public class SearchFrag extends BaseFragment implements Validator.ValidationListener{
    @ViewInject(R.id.search_text) private EditText searchText;
    @ViewInject(R.id.search_type) private Spinner searchType;
    @ViewInject(R.id.list_view) ListView listView;
    private DbUtils db;
    /**
     * Keyword history from the database. keywordHistoryAdapter is built over this same list, so
     * list-view positions index straight into it, as itemClick relies on.
     */
    private List<SearchText> searchTextList;
    private ArrayAdapter<SearchText> keywordHistoryAdapter;
    private ArrayAdapter<String> searchTypeAdapter;

    @Override
    public String getTitle() {
        return str(R.string.title_search);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The database handle is created here, before any view exists, because both the history
        // load below and every later submit use it.
        db = DbUtils.create(activity);
        searchTypeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.search_type_array));
        try {
            // A DbException leaves the list null, which the check below turns into an empty
            // history rather than a failed screen.
            this.searchTextList = db.findAll(SearchText.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        if(this.searchTextList==null){
            this.searchTextList = new ArrayList<SearchText>();
        }
        // Built here rather than in onCreateView so that it exists when onCreateView hands it to
        // listView.
        keywordHistoryAdapter = new ArrayAdapter<SearchText>(activity, R.layout.frag_search_row, this.searchTextList);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_search, container, false);
        ViewUtils.inject(this, viewRoot);

        // The adapter from onAttach is reused, so keywords added by submit appear without
        // reloading from the database.
        listView.setAdapter(keywordHistoryAdapter);

        searchTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchType.setAdapter(searchTypeAdapter);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers a hardware Enter key, which sends no IME action. Its key-down and
                // key-up both come here; only the key-down submits.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        submit();
                    return true;
                }
                return false;
            }
        });
        // Focus is requested first so that the delayed showSoftInput call below has a focused
        // field to open the keyboard on.
        searchText.requestFocus();
        // The 200 ms delay lets the view attach and take focus before the keyboard is asked for.
        // The view's own context is used, since the screen may have been left by then.
        searchText.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(searchText, 0);
            }
        }, 200);

        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is closed when the screen stops, using the field's window token, so it does
        // not stay open over the next screen.
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    @Override
    public void onValidationSucceeded() {
        // On either validation result the progress state is closed first; on success the search
        // then runs.
        onLoadCompleteWithProgress();

        submit();
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        onLoadCompleteWithProgress();

        String message = failedRule.getFailureMessage();

        // An EditText shows the rule's message as an inline error and takes focus; any other view
        // gets a short toast instead.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateView() {

    }

    @OnItemClick(R.id.list_view)
    public void itemClick(AdapterView<?> parent,
                             View view,
                             int position,
                             long id) {
        // The picked keyword is copied into the field before submit, because submit reads the
        // keyword from the field and not from the list.
        SearchText picked = searchTextList.get(position);
        searchText.setText(picked.getText());
        submit();
    }

    /**
     * Runs a search with the current field text and spinner position. A keyword that is already in
     * the history is not saved again, but the search still runs.
     */
    public void submit(){
        int type = searchType.getSelectedItemPosition();
        String keyword = this.searchText.getText().toString();

        // This local name hides the EditText field, which is why the lines above read the field
        // through this.
        SearchText searchText = new SearchText();
        searchText.setText(keyword);

        // remember the keyword in the history only once
        try {
            // Looks for a saved row whose text column equals the keyword. If the lookup or the
            // save throws, the history is not updated, but the switch below still runs.
            SearchText existing = db.findFirst(Selector.from(SearchText.class).where("text", "=", keyword));
            if(existing==null){
                db.save(searchText);
                keywordHistoryAdapter.add(searchText);
                keywordHistoryAdapter.notifyDataSetChanged();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Only position 0 of the search-type spinner opens a result screen. Any other position
        // records the keyword and stays on this screen.
        switch (type){
            case 0:
                show(EnquirySearchFrag.newInstance(getActivity(), keyword));
                break;
        }
    }
}
