/*
 * Edits the add-point action: latitude, longitude, category, and optional speed, direction and
 * direction type. onCreate binds the views, links each image button to its field and to a click
 * handler that opens the variable picker, and fills the fields from a valid saved Bundle.
 * Listeners keep the enabled states in step: the category spinner enables speed input only for
 * three categories, and the direction-type field enables direction input only while it holds text.
 * isValid accepts each field as either a number in range or a variable reference. finish then
 * picks one of four bundle builders according to which optional fields are enabled and filled.
 */
package com.zenrotro.autospeedtrap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.BundleHelper;
import com.zenrotro.autospeedtrap.misc.TrapType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This is the "Edit" screen for the plug-in action that adds a point.
 * <p>
 * The values of a previously saved plug-in Bundle are used to set the initial state of the
 * edit screen.
 */
public class EditAddPointActivity extends LocalePluginActivity
        implements AdapterView.OnItemSelectedListener, TextWatcher, View.OnClickListener {
    private EditText latitudeField = null;
    private EditText longitudeField = null;
    private EditText speedField = null;
    private Spinner categorySpinner = null;
    private EditText directionField = null;
    private EditText directionTypeField = null;
    /**
     * Kept as fields, unlike the other buttons, because the listeners enable and disable them
     * together with their text fields.
     */
    private ImageButton speedButton = null;
    private ImageButton directionButton = null;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is used as a TrapType ordinal, so the spinner entries must follow TrapType
        // order. Only AUTOVELOX_FIXED, AUTOVELOX_MOBILE and BOX take a speed. For any other
        // category the speed field and its button are disabled, which later decides both
        // validation and which bundle finish builds.
        TrapType category = TrapType.values()[position];

        switch (category) {
            case AUTOVELOX_FIXED:
            case AUTOVELOX_MOBILE:
            case BOX:
                speedField.setEnabled(true);
                speedButton.setEnabled(true);
                break;
            default:
                speedField.setEnabled(false);
                speedButton.setEnabled(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reads the direction-type field directly, since this watcher is registered only on that
        // field. Clearing it disables direction input but leaves any text already in the direction
        // field.
        if(directionTypeField.getText().toString().isEmpty()) {
            directionField.setEnabled(false);
            directionButton.setEnabled(false);
        } else {
            directionButton.setEnabled(true);
            directionField.setEnabled(true);
        }
    }

    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The intent and the forwarded Bundle are scrubbed before any value is read from them.
        BundleScrubber.scrub(getIntent());

        final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        BundleScrubber.scrub(forwardedBundle);

        setContentView(R.layout.add_point_layout);
        latitudeField = findViewById(R.id.editTextLatitude);
        longitudeField = findViewById(R.id.editTextLongitude);
        speedField = findViewById(R.id.editTextSpeed);
        categorySpinner = findViewById(R.id.spinnerCategoryPoint);
        directionField = findViewById(R.id.editTextDirection);
        // Direction starts disabled until the type field gets text or a saved direction is
        // restored.
        directionField.setEnabled(false);
        directionTypeField = findViewById(R.id.editTextDirType);
        directionTypeField.addTextChangedListener(this);

        categorySpinner.setOnItemSelectedListener(this);

        ImageButton latButton = findViewById(R.id.imageButtonLatVar);
        // Each button is registered with the field it fills and shares this activity's click
        // handler, which passes the button id to showVariablePicker.
        registerInsertButton(latButton, latitudeField);
        latButton.setOnClickListener(this);
        ImageButton lonButton = findViewById(R.id.imageButtonLonVar);
        registerInsertButton(lonButton, longitudeField);
        lonButton.setOnClickListener(this);
        speedButton = findViewById(R.id.imageButtonSpeedVar);
        registerInsertButton(speedButton, speedField);
        speedButton.setOnClickListener(this);
        ImageButton dirTypeButton = findViewById(R.id.imageButtonDirTypeVar);
        registerInsertButton(dirTypeButton, directionTypeField);
        dirTypeButton.setOnClickListener(this);
        directionButton = findViewById(R.id.imageButtonDirVar);
        registerInsertButton(directionButton, directionField);
        directionButton.setOnClickListener(this);
        directionButton.setEnabled(false);

        if (savedInstanceState == null && PluginBundleManager.isBundleValid(forwardedBundle))
        {
            // The saved category int is restored as the spinner position, that is, a TrapType
            // ordinal.
            categorySpinner.setSelection(forwardedBundle.getInt("com.zenrotro.autospeedtrap.extra.INT_CATEGORYT"));
            latitudeField.setText(forwardedBundle.getString("com.zenrotro.autospeedtrap.extra.POS_LAT"));
            longitudeField.setText(forwardedBundle.getString("com.zenrotro.autospeedtrap.extra.POS_LON"));
            // A missing or empty saved speed disables the speed field, matching a bundle that was
            // built without speed.
            String speedExtra = forwardedBundle.getString("com.zenrotro.autospeedtrap.extra.SPEED", "");
            if(!speedExtra.isEmpty()) {
                speedField.setText(speedExtra);
            } else {
                speedField.setEnabled(false);
            }
            String directionExtra = forwardedBundle.getString("com.zenrotro.autospeedtrap.extra.DIRECTION", "");
            // A saved direction enables its field before the type is filled. Setting the type text
            // next fires afterTextChanged, which then enables the direction button too.
            if(directionExtra != null && !directionExtra.isEmpty()) {
                directionField.setText(directionExtra);
                directionField.setEnabled(true);
            }
            String directionTypeExtra = forwardedBundle.getString("com.zenrotro.autospeedtrap.extra.DIRECTION_TYPE", "");
            if(directionTypeExtra != null && !directionTypeExtra.isEmpty()) {
                directionTypeField.setText(directionTypeExtra);
            }
        }
    }

    @Override
    public boolean isValid() {
        // Requires latitude and longitude, and ties direction to its type. A type without a
        // direction fails: with type "1" and an empty direction, the first direction clause is
        // false. A direction without a type fails only while the direction field is enabled.
        if(!latitudeField.getText().toString().isEmpty() &&
                !longitudeField.getText().toString().isEmpty() &&
                (!directionField.getText().toString().isEmpty() ||
                        directionTypeField.getText().toString().isEmpty()) &&
                (!directionTypeField.getText().toString().isEmpty() ||
                        !directionField.isEnabled() ||
                        directionField.getText().toString().isEmpty())) {
            String latitude = latitudeField.getText().toString();
            String longitude = longitudeField.getText().toString();
            try {
                /*
                 * To fail the dialog, return false from this method.
                 */
                float latValue = Float.parseFloat(latitude);
                // Latitude must lie in -90..90 inclusive; 91.5 parses but is rejected.
                if (latValue < -90 || latValue > 90) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                // Text that is not a float is accepted only as a variable reference. That is a %,
                // then a name of two or more word characters that neither starts nor ends with an
                // underscore, optionally followed by a parenthesised number or a parenthesised
                // second reference. For example %lat and %arr(2) pass, while %a fails. Each field
                // below uses the same pattern.
                if (!latitude.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            try {
                float lonValue = Float.parseFloat(longitude);
                // Longitude must lie in -180..180 inclusive.
                if (lonValue < -180 || lonValue > 180) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                if (!longitude.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // A direction type, when given, must be exactly 1 or 2 or a variable reference. Both 3
            // and "1.0" fail, since parseInt rejects the decimal and the pattern does not match
            // it.
            if(!directionTypeField.getText().toString().isEmpty()) {
                try {
                    int typeValue = Integer.parseInt(directionTypeField.getText().toString());
                    if (typeValue != 1 && typeValue != 2) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } catch (NumberFormatException e) {
                    if (!directionTypeField.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
            // Direction is checked whenever it holds text, even while the field is disabled, and
            // must be a whole number from 0 to 360.
            if(!directionField.getText().toString().isEmpty()) {
                try {
                    int dirValue = Integer.parseInt(directionField.getText().toString());
                    if (dirValue < 0 || dirValue > 360) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } catch (NumberFormatException e) {
                    if (!directionField.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
            // Speed is required only while its field is enabled. It must then be a whole number
            // from 10 to 140 or a variable, so an empty field or 5 fails.
            if(speedField.isEnabled()) {
                String speed = speedField.getText().toString();
                if(speed.isEmpty()) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
                try {
                    int speedValue = Integer.parseInt(speed);
                    if (speedValue < 10 || speedValue > 140) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } catch (NumberFormatException e) {
                    if (!speed.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
            return true;
        }
        // Reached when the presence checks in the guard above fail.
        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish()
    {
        // When isDontSave is set, the activity closes without setting any result.
        if (isDontSave())
        {
            super.finish();
            return;
        }

        /*
         * Build the blurb and Bundle from the input.
         */

        final int category = categorySpinner.getSelectedItemPosition();
        // The blurb embeds the text of the selected spinner item.
        final String blurb = getResources().getString(R.string.blurb_add, categorySpinner.getSelectedItem());

        final Intent resultIntent = new Intent();

        Bundle resultBundle;
        // The enabled state of the speed field, not its text, decides whether speed is saved.
        // Direction is saved only when non-empty and enabled, and its type is passed only together
        // with it, which gives four builder calls.
        if(speedField.isEnabled()) {
            if (!directionField.getText().toString().isEmpty() && directionField.isEnabled()) {
                resultBundle = PluginBundleManager.generateAddPointBundle(getApplicationContext(), category,
                        latitudeField.getText().toString(), longitudeField.getText().toString(),
                        speedField.getText().toString(), directionField.getText().toString(),
                        directionTypeField.getText().toString());
            } else {
                resultBundle = PluginBundleManager.generateAddPointBundle(getApplicationContext(), category,
                        latitudeField.getText().toString(), longitudeField.getText().toString(),
                        speedField.getText().toString());
            }
        } else {
            if (!directionField.getText().toString().isEmpty() && directionField.isEnabled()) {
                resultBundle = PluginBundleManager.generateAddPointBundle(getApplicationContext(), category,
                        latitudeField.getText().toString(), longitudeField.getText().toString(),
                        directionField.getText().toString(),
                        directionTypeField.getText().toString());
            } else {
                resultBundle = PluginBundleManager.generateAddPointBundle(getApplicationContext(), category,
                        latitudeField.getText().toString(), longitudeField.getText().toString());
            }
        }
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

        // Only the shortened blurb from truncateBlurb is put on the result; the full text is not
        // stored.
        String displayBlurb = truncateBlurb(getApplicationContext(), blurb);

        // The position keys, plus speed when enabled and the direction keys when saved, are marked
        // for variable replacement by the host.
        if(BundleHelper.TaskerVariables.supportsVariableReplacement(this)) {
            final ArrayList<String> replaceKeys = new ArrayList<>(Arrays.asList(
                    "com.zenrotro.autospeedtrap.extra.POS_LON",
                    "com.zenrotro.autospeedtrap.extra.POS_LAT"));
            if(speedField.isEnabled()) {
                replaceKeys.add("com.zenrotro.autospeedtrap.extra.SPEED");
            }
            if(resultBundle.containsKey("com.zenrotro.autospeedtrap.extra.DIRECTION")) {
                replaceKeys.add("com.zenrotro.autospeedtrap.extra.DIRECTION");
                replaceKeys.add("com.zenrotro.autospeedtrap.extra.DIRECTION_TYPE");
            }
            BundleHelper.TaskerVariables.setReplaceKeys(resultBundle, replaceKeys.toArray(new String[0]));
        }

        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", displayBlurb);
        // The result must be set before super.finish for the host to receive the bundle and blurb.
        setResult(RESULT_OK, resultIntent);

        super.finish();
    }

    @Override
    public void onClick(View view) {
        // Called when the user presses on an image button
        showVariablePicker(view.getId());
    }
}
