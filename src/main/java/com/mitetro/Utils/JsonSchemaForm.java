/*
 * Builds an Android form from a JSON schema string and reads the entered data back as JSON.
 * getFormView parses the schema: processProperty dispatches on each "type", processObject recurses
 * into "properties" in propertyOrder order while stamping each child with its key path, and
 * addInputView appends one labelled row to a vertical layout and records the input view with its
 * path as a Component. getFormJSONObject, fillFormWithJsonString and setFormEnabled work off that
 * components list, so they only see inputs once getFormView has run. Initial and refill values are
 * looked up by path in the values object.
 */
package com.mitetro.Utils;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitetro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSchemaForm {

	private Context context;
	/**
	 * Source data for the inputs; getValueForPath walks it by key path, and fillFormWithJsonString
	 * replaces it.
	 */
	private JSONObject values;
	private String schema;
	private LinearLayout layoutForm;

	/**
	 * One entry per built input, in the order rows were added to layoutForm; reading, refilling
	 * and enabling the form iterate this list.
	 */
	private ArrayList<Component> components;

	private enum InputViewType {
		STRING, DATETIME, INTEGER, ENUM, BOOLEAN
	}
	;

	/**
	 * Ties an input view to the key path its value lives at; choices is set only for spinners,
	 * where the selected position is mapped back to an enum string.
	 */
	private class Component {
		private JSONArray path;
		private View view;
		private String[] choices;

		public Component(JSONArray path, View view) {
			this(path, view, null);
		}

		public Component(JSONArray path, View view, String[] choices) {
			this.path = path;
			this.view = view;
			this.choices = choices;
		}

		public JSONArray getPath() {
			return path;
		}

		public View getView() {
			return view;
		}

		public String[] getChoices() {
			return choices;
		}

	}

	public JsonSchemaForm(String schema, Context context) {
		this(schema, new JSONObject(), context);
	}

	public JsonSchemaForm(String schema, String values, Context context) {
		this(schema, context);
		// If values is not valid JSON, the empty JSONObject set by the chained constructor is
		// kept, so every input starts blank.
		try {
			this.values = new JSONObject(values);
		} catch (JSONException e) {
		}
		;
	}

	public JsonSchemaForm(String schema, JSONObject values, Context context) {

		this.schema = schema;
		this.values = values;
		this.context = context;

		components = new ArrayList<Component>();

		layoutForm = new LinearLayout(context);
		layoutForm.setOrientation(LinearLayout.VERTICAL);
		layoutForm.setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * Each call appends a further set of rows and components for the whole schema to the same
	 * layout. Exceptions that reach this catch are printed, and rows added before them stay in
	 * place.
	 */
	private void parseJson() {

		try {

			JSONObject jsonSchema = new JSONObject(schema);
			// The top-level schema gets no path of its own; if it is an object, processObject
			// starts its children from an empty path.
			processProperty("root", jsonSchema);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processObject(String name, JSONObject jsonObj) {
		JSONArray path;
		try {
			path = jsonObj.getJSONArray("path");
		} catch (JSONException e) {
			path = new JSONArray();
		}

		if (jsonObj.length() > 0) {
			try {
				JSONObject properties = jsonObj.getJSONObject("properties");
				if (properties != null) {
					List<JSONObject> propArray = new ArrayList<>();
					Iterator<String> keys = properties.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Copies the parent path so each sibling gets its own array; e.g. parent
						// ["address"] and key "zip" give ["address","zip"].
						JSONArray pPath = new JSONArray(path.toString());
						try {
							JSONObject dict = properties.getJSONObject(key);
							if (dict != null) {
								pPath.put(key);
								// The path and name are written into the schema object itself so
								// addInputView and a nested processObject can read them; any path
								// or name already in the schema is replaced.
								if (dict.has("path")) {
									dict.remove("path");
								}
								dict.put("path", pPath);
								if (dict.has("name")) {
									dict.remove("name");
								}
								dict.put("name", key);
								propArray.add(dict);
							}
						} catch (JSONException exception) {
						}

					}
					if (propArray.size() > 0) {

						// Properties without an integer propertyOrder count as 1000, so e.g. order
						// 2 against an absent order compares as 2 - 1000 < 0 and the ordered one
						// comes first; Collections.sort is stable, so unordered properties keep
						// their key iteration order.
						Collections.sort(propArray, new Comparator<JSONObject>() {
							private static final String KEY_SORT_PROPERTY = "propertyOrder";

							@Override
							public int compare(JSONObject json1, JSONObject json2) {
								int valA = 1000;
								int valB = 1000;
								try {
									valA = json1.getInt(KEY_SORT_PROPERTY);
								} catch (JSONException e) {
								}
								;
								try {
									valB = json2.getInt(KEY_SORT_PROPERTY);
								} catch (JSONException e) {
								}
								;
								return valA - valB;
							}
						});
						for (int i = 0; i < propArray.size(); i++)
							processProperty(propArray.get(i).getString("name"), propArray.get(i));
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	private void processProperty(String name, JSONObject jsonObject) {

		try {
			String type = jsonObject.getString("type");

			// Types other than string, integer, number, object and boolean, or a missing type, add
			// nothing to the form.
			switch (type) {
				case "string":

					JSONArray choices = jsonObject.optJSONArray("enum");
					// A non-empty enum takes precedence over format, so a string with both becomes
					// a spinner.
					if (choices != null && choices.length() > 0)
						addInputView(name, jsonObject, InputViewType.ENUM);
					else if (jsonObject.optString("format").equals("date-time"))
						addInputView(name, jsonObject, InputViewType.DATETIME);
					else
						addInputView(name, jsonObject, InputViewType.STRING);
					break;

				case "integer":
				case "number":
					addInputView(name, jsonObject, InputViewType.INTEGER);
					break;
				case "object":
					processObject(name, jsonObject);
					;
					break;
				case "boolean":
					addInputView(name, jsonObject, InputViewType.BOOLEAN);
					break;
			}
		} catch (JSONException e) {
		}
		;
	}

	private void addInputView(String name, JSONObject jsonObject, InputViewType inputType) {

		// The label falls back from title to the property name with underscores as spaces, e.g.
		// "zip_code" becomes "zip code".
		String placeholder = jsonObject.optString("title", jsonObject.optString("name").replace("_", " "));
		// A missing or non-scalar value yields an empty string, which leaves the input blank.
		String value = getValueForPath(jsonObject.optJSONArray("path"));

		Utils.DpToPixel(2, context);
		Utils.DpToPixel(3, context);
		int dp5 = Utils.DpToPixel(5, context);
		int dp10 = Utils.DpToPixel(10, context);
		int dp40 = Utils.DpToPixel(40, context);

		// Row layout with a 5dp bottom gap between rows; lp is then rebuilt with zero margins for
		// the views inside the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, dp5);

		TextInputLayout inputRow = new TextInputLayout(context);
		inputRow.setLayoutParams(lp);
		inputRow.setVisibility(ViewGroup.VISIBLE);

		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);

		switch (inputType) {

			case STRING:

				EditText inputString = new EditText(context);
				inputString.setLayoutParams(lp);
				// STRING and DATETIME rows are built the same way, so both are read back as
				// strings.
				inputString.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				inputString.setHint(placeholder);
				inputString.setMinHeight(dp40);
				inputString.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_text_edit));
				inputString.setPadding(dp10, dp10, dp10, dp10);
				inputString.setVisibility(ViewGroup.VISIBLE);
				inputString.setText(value);
				inputRow.addView(inputString);
				layoutForm.addView(inputRow);

				components.add(new Component(jsonObject.optJSONArray("path"), inputString));
				break;

			case DATETIME:
				EditText inputDatetime = new EditText(context);
				inputDatetime.setLayoutParams(lp);
				inputDatetime.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				inputDatetime.setHint(placeholder);
				inputDatetime.setMinHeight(dp40);
				inputDatetime.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_text_edit));
				inputDatetime.setPadding(dp10, dp10, dp10, dp10);
				inputDatetime.setVisibility(ViewGroup.VISIBLE);
				inputDatetime.setText(value);
				inputRow.addView(inputDatetime);
				layoutForm.addView(inputRow);
				components.add(new Component(jsonObject.optJSONArray("path"), inputDatetime));
				break;

			case INTEGER:

				EditText inputInteger = new EditText(context);
				inputInteger.setLayoutParams(lp);
				// This exact input type is what getFormJSONObject checks to write the value as an
				// int rather than a string.
				inputInteger.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputInteger.setHint(placeholder);
				inputInteger.setMinHeight(dp40);
				inputInteger.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_text_edit));
				inputInteger.setPadding(dp10, dp10, dp10, dp10);
				inputInteger.setVisibility(ViewGroup.VISIBLE);
				inputInteger.setText(value);
				inputRow.addView(inputInteger);
				layoutForm.addView(inputRow);
				components.add(new Component(jsonObject.optJSONArray("path"), inputInteger));
				break;

			case BOOLEAN:
				// no input view is built for boolean properties
				break;

			case ENUM:
				TextView inputEnumTitle = new TextView(context);
				inputEnumTitle.setText(placeholder);
				inputEnumTitle.setLayoutParams(lp);
				inputEnumTitle.setVisibility(ViewGroup.VISIBLE);
				inputRow.addView(inputEnumTitle);

				Spinner inputEnum = new Spinner(context);
				inputEnum.setLayoutParams(lp);
				inputEnum.setBackground(ContextCompat.getDrawable(context,R.drawable.spinner_selector));
				inputEnum.setMinimumHeight(dp40);
				inputEnum.setPadding(dp10, dp10, dp10, dp10);
				inputEnum.setVisibility(ViewGroup.VISIBLE);
				// If the stored value matches no choice, or reading the enum fails, the selection
				// stays at index 0.
				String[] choices={};
				int selectedChoice=0;
				try {
					choices = new String[jsonObject.getJSONArray("enum").length()];
					for (int i = 0; i < jsonObject.getJSONArray("enum").length(); i++) {
						choices[i] = jsonObject.getJSONArray("enum").get(i).toString();
						if(choices[i].equals(value))
							selectedChoice = i;

					}
				}catch (JSONException e){}
				;
				ArrayAdapter<String> inputChoicesAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, choices);
				inputChoicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				inputEnum.setAdapter(inputChoicesAdapter);
				inputEnum.setSelection(selectedChoice);

				inputRow.addView(inputEnum);
				layoutForm.addView(inputRow);

				// The choice strings are kept with the spinner so reading the form returns the
				// enum value for the selected position.
				components.add(new Component(jsonObject.optJSONArray("path"), inputEnum, choices));
				break;
		}
	}

	/**
	 * Walks values key by key, descending into nested objects and returning the first scalar as a
	 * string; e.g. path ["address","zip"] over {"address":{"zip":123}} gives "123". A missing key
	 * throws JSONException and returns "", as does a path that ends on an object.
	 */
	private String getValueForPath(JSONArray path) {
		String s = "";
		try {
			JSONObject aux = values;
			for (int i = 0; i < path.length(); i++) {
				String key = path.getString(i);
				if (aux.get(key) instanceof JSONObject) {
					aux = aux.getJSONObject(key);
				} else if (aux.get(key) instanceof String) {
					return aux.getString(key);
				} else if (aux.get(key) instanceof Integer) {
					return Integer.toString(aux.getInt(key));
				} else if (aux.get(key) instanceof Long) {
					return Long.toString(aux.getLong(key));
				} else if (aux.get(key) instanceof Double) {
					return Double.toString(aux.getDouble(key));
				}
				else if (aux.get(key) instanceof Boolean) {
					return Boolean.toString(aux.getBoolean(key));
				}
			}
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Must be called before the read, refill and enable methods, which only act on components
	 * created here.
	 */
	public LinearLayout getFormView() {

		parseJson();

		return layoutForm;
	}

	public boolean validate() {
		return true;
	}

	public JSONObject getFormJSONObject() {

		JSONObject jsonObject = new JSONObject();
		try {
			// Rebuilds nesting from each path, creating intermediate objects on demand; e.g. paths
			// ["a","x"] and ["a","y"] share one "a" object.
			for (int i = 0; i < components.size(); i++) {
				JSONObject aux = jsonObject;
				JSONArray path = components.get(i).getPath();
				// Stops before the last element, which is the leaf key the value is stored under.
				for (int j = 0; j < path.length() - 1; j++) {

					String key = path.optString(j);
					if( key==null){
						continue;
					}
					if (!aux.has(key)) {
						aux.put(key, new JSONObject());
					}

					aux = aux.getJSONObject(key);
				}

				View view = components.get(i).getView();

				if (view instanceof Spinner) {

					String[] choices = components.get(i).getChoices();
					// Maps the spinner position back to the enum string kept in the Component.
					String value = choices[((Spinner) view).getSelectedItemPosition()];

					aux.put(path.getString(path.length() - 1), value);
				} else if (view instanceof EditText) {
					Utils.log("Input Type: "+((EditText) view).getInputType()+" -> "+InputType.TYPE_CLASS_NUMBER);
					// Only INTEGER rows have exactly this input type; their text is parsed as an
					// int.
					if(((EditText) view).getInputType() == InputType.TYPE_CLASS_NUMBER) {
						int value = Integer.parseInt(String.valueOf(((EditText) view).getText()));
						aux.put(path.getString(path.length() - 1), value);
					}else{
						String value = String.valueOf(((EditText) view).getText());
						aux.put(path.getString(path.length() - 1), value);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public void fillFormWithJsonString(String jsonString) {

		// If jsonString is not valid JSON, the previous values object stays and inputs are
		// refilled from it.
		try {
			values = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < components.size(); i++) {

			JSONArray path = components.get(i).getPath();
			String value = getValueForPath(path);

			View view = components.get(i).getView();

			if (view instanceof Spinner) {

				String[] choices = components.get(i).getChoices();
				// If no choice matches, the spinner keeps its current selection, whereas EditTexts
				// are cleared when no value is found.
				for (int j = 0; j < choices.length; j++) {
					if ( choices[j].equals(value)) {
						((Spinner) view).setSelection(j);
						break;
					}
				}

			} else if (view instanceof EditText) {
				((EditText) view).setText(value);
			}
		}
	}

	/**
	 * Applies to every recorded input view; an exception on one view is ignored so the rest are
	 * still updated.
	 */
	public void setFormEnabled(boolean enabled){

		for (int i = 0; i < components.size(); i++) {
			try {
				components.get(i).getView().setEnabled(enabled);
			}catch(Exception e){}
		}
	}
}
