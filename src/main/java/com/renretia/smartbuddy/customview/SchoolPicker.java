/*
 * Drives a searchable school dropdown built from views already inside rootView: a button, a search
 * card holding a text field and a result list, and a placeholder overlay. Showing the search
 * copies allSchools into the shared filteredSchools list, which the adapter reads directly, and
 * sizes the list. Each edit in the text field refilters that list. Focusing the field scrolls the
 * page so the search area sits near the top. A tap on the placeholder hides the card and clears
 * both text and results.
 */
package com.renretia.smartbuddy.customview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.SchoolSearchAdapter;
import com.renretia.smartbuddy.callback.IndexedCallback;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A school picker view for dropdown display list of schools.
 * This view support search.
 */
public class SchoolPicker implements View.OnClickListener {

    private Context context;
    private View rootView;

    private RelativeLayout container;
    private ScrollView scrollContainer;
    private Button selectSchoolButton;
    private CardView searchCard;
    private EditText searchEditText;
    private View placeHolder;
    private RecyclerView resultList;
    private SchoolSearchAdapter adapter;

    /**
     * Handed to SchoolSearchAdapter by reference, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<String> allSchools = new ArrayList<>();
    private ArrayList<String> filteredSchools = new ArrayList<>();

    /**
     * Pixel height given to the result list. It is 300 until the first global layout replaces it
     * with the room left below the button.
     */
    private int listHeight = 300;
    /**
     * Measured height of one result row, used by exceedsHeight. It is zero until initViews
     * measures it.
     */
    private int itemHeight = 0;

    /**
     * True once the scroll-on-focus has been scheduled, so later focus gains do nothing until
     * focus is lost or the search is hidden.
     */
    private boolean focusScrolled = false;

    public SchoolPicker(Context context, View rootView, IndexedCallback<String> callback) {
        this.rootView = rootView;
        this.context = context;

        initViews(callback);
    }

    /**
     * A null list keeps the current schools. The first entry of the given list is always dropped,
     * so from ["X", "A", "B"] only A and B can be found.
     */
    public void setSchools(List<String> schools) {
        if (schools != null) {
            allSchools.clear();
            allSchools.addAll(schools);
            if (allSchools.size() > 0) {
                allSchools.remove(0);
            }
        }
    }

    /**
     * Looks up every view and creates the adapter, so it must run before any other method; the
     * constructor calls it.
     */
    public void initViews(final IndexedCallback<String> callback) {
        searchCard = (CardView) rootView.findViewById(R.id.ll_school_search);
        searchCard.setVisibility(View.GONE);
        placeHolder = rootView.findViewById(R.id.v_place_holder);
        placeHolder.setOnClickListener(this);
        placeHolder.setVisibility(View.GONE);
        scrollContainer = (ScrollView) rootView.findViewById(R.id.scr_container);
        container = (RelativeLayout) rootView.findViewById(R.id.ll_container);
        searchEditText = (EditText) rootView.findViewById(R.id.edt_search_school);
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchEditText.setOnFocusChangeListener(focusListener);
        selectSchoolButton = (Button) rootView.findViewById(R.id.spn_select_school);
        resultList = (RecyclerView) rootView.findViewById(R.id.rcv_search_school);
        resultList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SchoolSearchAdapter(filteredSchools, callback);
        resultList.setAdapter(adapter);

        View clearButton = rootView.findViewById(R.id.img_delete);
        clearButton.setOnClickListener(this);

        // Inflating without a parent and measuring with unspecified specs gives the row's natural
        // height.
        View item = LayoutInflater.from(context).inflate(R.layout.item_school_searching, null);
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        itemHeight = item.getMeasuredHeight();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the sizing runs once, on the first layout, when
                // real view heights are known.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                placeHolder.getLayoutParams().height = container.getHeight();
                // Room below the button minus five paddings and one button height. For example,
                // root 1600, button bottom 400, padding 16 and button height 100 give 1600 - 400 -
                // 80 - 100 = 1020.
                listHeight = rootView.getHeight() - selectSchoolButton.getBottom() -
                        context.getResources().getDimensionPixelOffset(R.dimen.adding_child_padding) * 5 -
                        context.getResources().getDimensionPixelOffset(R.dimen.button_height);
            }
        });
    }

    /**
     * Filter the school list using school name
     *
     * @param keyword school name
     */
    private void filterSchools(String keyword) {
        // Case-insensitive substring match, and an empty keyword restores the full list. For
        // example, "st" keeps "West Park" but not "Hill".
        filteredSchools.clear();
        if (keyword.isEmpty()) {
            filteredSchools.addAll(allSchools);
        } else {
            for (String key : allSchools) {
                if (key.toLowerCase().contains(keyword.toLowerCase())) {
                    filteredSchools.add(key);
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateListHeight();
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the clears done by the delete icon and by hiding
            // the search.
            filterSchools(s.toString());
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (!focusScrolled) {
                    // The listener is detached while focus is requested again so that call cannot
                    // re-enter this handler. The delayed task reattaches it.
                    searchEditText.setOnFocusChangeListener(null);
                    searchEditText.requestFocus();
                    focusScrolled = true;
                    // After 200 ms the page scrolls so the button's bottom minus two paddings is
                    // at the top. For example, bottom 400 and padding 16 scroll to 368.
                    scrollContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int scrollY = selectSchoolButton.getBottom() -
                                    context.getResources().getDimensionPixelOffset(R.dimen.adding_child_padding) * 2;
                            scrollContainer.smoothScrollTo(0, scrollY);
                            searchEditText.requestFocus();
                            searchEditText.setOnFocusChangeListener(focusListener);
                            //reset list height again
                            updateListHeight();
                        }
                    }, 200);
                }
            } else {
                // Losing focus re-arms the scroll for the next time the field gains focus.
                focusScrolled = false;
            }
        }
    };

    /**
     * Hide or show search dialog
     *
     * @param visible if true, show and hide otherwise
     */
    public void setSearchVisible(Boolean visible, Integer selectedPosition) {
        if (visible) {
            // Showing an already visible card does nothing, so allSchools is copied into
            // filteredSchools only once per showing.
            if (!isSearchVisible()) {
                searchCard.setVisibility(View.VISIBLE);
                setPlaceHolderVisible(visible);

                //default filtered schools is equal to all schools
                filteredSchools.addAll(allSchools);
                adapter.notifyDataSetChanged();

                //scroll to the selected item
                if (selectedPosition != null &&
                        selectedPosition >= 0 && selectedPosition < filteredSchools.size()) {
                    resultList.scrollToPosition(selectedPosition);
                }

                ViewGroup.LayoutParams params = resultList.getLayoutParams();
                params.height = listHeight;
                resultList.setLayoutParams(params);
            }
        } else {
            // Hiding undoes everything that showing and searching set up.
            CommonUtils.hideKeyboard(rootView);
            //reset focus control
            focusScrolled = false;

            //clear all data
            searchEditText.getText().clear();
            // Clearing the text above fires afterTextChanged, which refills filteredSchools with
            // every school. Clearing the list after that is what leaves it empty, so this order
            // must be kept.
            filteredSchools.clear();
            adapter.notifyDataSetChanged();

            searchCard.setVisibility(View.GONE);
            setPlaceHolderVisible(visible);
        }
    }

    /**
     * The card's visibility is the only record of whether the search is open.
     */
    public boolean isSearchVisible() {
        return searchCard.getVisibility() == View.VISIBLE;
    }

    /**
     * When hidden, the overlay stops taking focus and clicks, and the container becomes focusable
     * and clickable again.
     */
    private void setPlaceHolderVisible(Boolean visible) {
        if (visible) {
            placeHolder.setVisibility(View.VISIBLE);
            placeHolder.setFocusable(true);
            placeHolder.setClickable(true);
        } else {
            placeHolder.setVisibility(View.GONE);
            placeHolder.setFocusable(false);
            placeHolder.setClickable(false);

            //allow main container can get click event
            container.setFocusable(true);
            container.setClickable(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_delete:
                // Clearing the text triggers the watcher, which shows every school again.
                searchEditText.getText().clear();
                break;
            case R.id.v_place_holder:
                setSearchVisible(false, null);
                break;
        }
    }

    /**
     * Re-detect the school list number and update the list height
     */
    private void updateListHeight() {
        // Applies listHeight to the result list and requests a new layout so the size takes effect
        // after a refilter or a scroll.
        ViewGroup.LayoutParams params = resultList.getLayoutParams();
        params.height = listHeight;

        if (filteredSchools.size() > 0) {
            //if number of school exceed the list height, it may need to reset list height again
            if (exceedsHeight(filteredSchools.size(), listHeight)) {
                params.height = listHeight;
            }
        }

        resultList.setLayoutParams(params);
        resultList.requestLayout();
    }

    /**
     * Adds itemHeight per item and stops at the first total above maxHeight. With 100-pixel rows
     * and a 300-pixel limit, four items reach 400 and return true, while three reach 300 and
     * return false. While itemHeight is zero it returns false.
     */
    private boolean exceedsHeight(int numberOfItems, int maxHeight) {
        int totalHeight = 0;
        for (int i = 0; i < numberOfItems; i++) {
            totalHeight += itemHeight;
            if (totalHeight > maxHeight) {
                return true;
            }
        }
        return false;
    }
}
