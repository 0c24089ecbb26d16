/*
 * Builds one check box per SearchType, checked from the edited slate's stored option when it
 * loads. On save it joins the checked names into an option string, passes it to
 * IntentFilters.addSlate, then closes.
 */
package com.alnerio.slaterlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds a slate typed by the user, with a check box a search type; with a SLATE_ID extra it edits
 * that slate, and saving replaces it.
 */
public class AddNewSlate extends Activity
{
	private EditText queryText;
	private final List<CheckBox> typeBoxes = new ArrayList<CheckBox>();
	private String editedSlateId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_slate);
		queryText = (EditText) findViewById(R.id.new_slate_text);
		queryText.setOnEditorActionListener(new NewSlateEditorListener(this));

		List<SlaterMain.SearchType> checked = new ArrayList<SlaterMain.SearchType>();
		editedSlateId = getIntent().getStringExtra("SLATE_ID");
		if (editedSlateId != null)
		{
			SlateData slate = new SlateData(editedSlateId, this);
			// If the slate can't be read the form starts empty with nothing checked, yet saving
			// still replaces that id.
			if (slate.loadResults())
			{
				queryText.setText(slate.getText());
				checked = Arrays.asList(SlaterMain.parseSearchTypes(slate.getOption()));
			}
		}

		// One check box a search type, above the save button.
		LinearLayout layout = (LinearLayout) findViewById(R.id.search_types);
		for (SlaterMain.SearchType type : SlaterMain.SearchType.values())
		{
			CheckBox box = new CheckBox(this);
			box.setText(type.titleId);
			// The tag carries the enum constant, so saving reads back each box's type directly.
			box.setTag(type);
			box.setChecked(checked.contains(type));
			typeBoxes.add(box);
			// Inserting at count minus one keeps the last child last: each box lands just before
			// it, so the boxes stay in enum order.
			layout.addView(box, layout.getChildCount() - 1);
		}
	}

	public void saveNewSlate(View view)
	{
		String text = queryText.getText().toString().trim();
		StringBuilder option = new StringBuilder();
		for (CheckBox box : typeBoxes)
			if (box.isChecked())
				option.append(option.length() > 0 ? "," : "").append(((SlaterMain.SearchType) box.getTag()).name());

		// The old slate goes only when there is new text, so clearing the text and saving keeps
		// the slate.
		if (editedSlateId != null && text.length() > 0)
			new SlateData(editedSlateId, this).deleteSlate();
		// An empty query creates nothing; no type checked takes the default option.
		IntentFilters.addSlate(this, text, option.toString());
		finish();
	}
}
