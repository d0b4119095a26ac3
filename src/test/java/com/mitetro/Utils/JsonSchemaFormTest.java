/*
 * Builds a JsonSchemaForm from a fixed schema inside a bare Robolectric activity, then collects
 * its EditText and Spinner inputs depth first. It fills those inputs and checks the JSONObject the
 * form returns. The schema mixes propertyOrder, an enum, an integer, a date-time string, a boolean
 * and two levels of nested objects. One pass therefore covers field order, input kinds and
 * nesting.
 */
package com.mitetro.Utils;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The form a payout catalogue schema describes: its fields, their order and kinds, and the JSON they give back. */
@RunWith(RobolectricTestRunner.class)
public class JsonSchemaFormTest {

    /**
     * notes is a boolean with no propertyOrder. opened sits two objects deep, in account.branch,
     * and its key must appear only at that level.
     */
    private static final String SCHEMA = "{\"type\":\"object\",\"properties\":{"
            + "\"notes\":{\"type\":\"boolean\"},"
            + "\"bank\":{\"type\":\"string\",\"enum\":[\"BBVA\",\"HSBC\"],\"propertyOrder\":2},"
            + "\"holder\":{\"type\":\"string\",\"propertyOrder\":1},"
            + "\"account\":{\"type\":\"object\",\"propertyOrder\":3,\"properties\":{"
            + "\"number\":{\"type\":\"integer\",\"propertyOrder\":1},"
            + "\"branch\":{\"type\":\"object\",\"propertyOrder\":2,\"properties\":{"
            + "\"opened\":{\"type\":\"string\",\"format\":\"date-time\"}}}}}}}";

    /**
     * A plain Activity is enough to give the form a context for its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fieldsFollowTheOrderAndKindAndGiveBackNestedJsonAtEveryLevel() throws Exception {
        JsonSchemaForm form = new JsonSchemaForm(SCHEMA, activity);
        List<View> inputs = inputs(form.getFormView());
        // In propertyOrder: holder, bank (a choice), account.number, account.branch.opened; a boolean has no field.
        assertEquals(4, inputs.size());
        // The integer field account.number is the third input and must use the numeric input type.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) inputs.get(2)).getInputType());
        ((EditText) inputs.get(0)).setText("Ana Ruiz");
        ((Spinner) inputs.get(1)).setSelection(1);
        ((EditText) inputs.get(2)).setText("1234");
        ((EditText) inputs.get(3)).setText("2015-01-02T10:00:00Z");
        // Selection 1 of the enum [BBVA, HSBC] gives HSBC. The typed text 1234 must come back as
        // an integer, since the assert compares it with an int.
        JSONObject json = form.getFormJSONObject();
        assertEquals("Ana Ruiz", json.getString("holder"));
        assertEquals("HSBC", json.getString("bank"));
        assertEquals(1234, json.getJSONObject("account").get("number"));
        assertEquals("2015-01-02T10:00:00Z", json.getJSONObject("account").getJSONObject("branch").getString("opened"));
        // A nested value must not also be copied into its parent object.
        assertFalse(json.getJSONObject("account").has("opened"));
    }

    /**
     * Walks the view tree depth first in child order, so the list follows the layout order of the
     * inputs.
     */
    private static List<View> inputs(View v) {
        List<View> found = new ArrayList<>();
        if (v instanceof EditText || v instanceof Spinner)
            found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found.addAll(inputs(((ViewGroup) v).getChildAt(i)));
        return found;
    }
}
