/*
 * Lists the stored tickets filtered by the search text and ordered by the spinner position,
 * building a new adapter from TicketStore on every keystroke, sort change and resume. Tapping a
 * row opens ActivityDetail for that ticket's key.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

/**
 * Seznam vstupenek s hledanim podle telefonu, e-mailu nebo kodu a se ctyrmi razenimi.
 */
public class ActivityListTickets extends Activity implements TextWatcher,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private EditText searchText;
    private Spinner sortSpinner;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listtickets);
        // The store is loaded before onResume calls refresh, which reads it.
        TicketStore.getInstance().load(this);

        searchText = findViewById(R.id.editText_search);
        sortSpinner = findViewById(R.id.spinner_sort);
        listView = findViewById(R.id.listView_tickets);
        // The activity is its own listener for all three views, so each keystroke and each sort
        // change ends in refresh.
        searchText.addTextChangedListener(this);
        sortSpinner.setOnItemSelectedListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // a ticket checked in on the detail shows its new state
        refresh();
    }

    private void refresh() {
        // The spinner position goes to search unchanged as the sort index, so the spinner entries
        // must keep the order that search expects.
        listView.setAdapter(new TicketListAdapter(this, TicketStore.getInstance().search(
                searchText.getText().toString(), sortSpinner.getSelectedItemPosition())));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ActivityDetail.class);
        // Only the key is passed; the detail screen finds the ticket itself.
        intent.putExtra("key", ((Ticket) parent.getItemAtPosition(position)).key);
        startActivity(intent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A Spinner also reports its initial selection, which triggers one more refresh after the
        // one in onResume.
        refresh();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        refresh();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
