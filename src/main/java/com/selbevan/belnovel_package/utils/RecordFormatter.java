/*
 * Turns a measurement record into styled text: a number, optionally followed by a unit. The
 * constructor builds one set of size, typeface and color spans for each of up to two lines.
 * formatResult chooses a formatter from the peripheral's type. Each formatter appends the value
 * text, then a space and the unit, and applies the value spans and the unit spans to those two
 * ranges. Temperature, glucose and weight use the user's preferred units from UserData. Blood
 * pressure and pulse oximeter results take two lines separated by a newline; the others take one.
 */
package com.selbevan.belnovel_package.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.model.UserData;
import com.selbevan.belnovel_package.widget.AppTypeFace;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class RecordFormatter {
    /*
     * Our records can have one or two lines. Therefore, we only need two entries per span array.
     */
    private static final int MAX_LINES = 2;

    /**
     * Android moves a span object rather than duplicating it when the same object is set twice on
     * one Spannable. Each line of a result therefore needs its own span instances, which is why
     * there is one array slot per line.
     */
    final AbsoluteSizeSpan VALUE_SIZE_SPAN[] = new AbsoluteSizeSpan[MAX_LINES];
    final AbsoluteSizeSpan UNIT_SIZE_SPAN[] = new AbsoluteSizeSpan[MAX_LINES];
    final TypefaceSpan VALUE_TYPEFACE_SPAN[] = new TypefaceSpan[MAX_LINES];
    final TypefaceSpan UNIT_TYPEFACE_SPAN[] = new TypefaceSpan[MAX_LINES];
    final ForegroundColorSpan VALUE_COLOR_SPAN[] = new ForegroundColorSpan[MAX_LINES];
    final ForegroundColorSpan UNIT_COLOR_SPAN[] = new ForegroundColorSpan[MAX_LINES];

    /**
     * Dimensions are read once as pixel floats and cast to int, which truncates, so 20.7 px
     * becomes a 20 px text size. Values use the MEDIUM typeface and units use NORMAL, each paired
     * with its own color.
     */
    public RecordFormatter(Context context,
                           @ColorInt int valueColor,
                           @ColorInt int unitColor) {
        Resources resources = context.getResources();
        Typeface valueTypeface = AppTypeFace.INSTANCE.getTypeFace(AppTypeFace.MEDIUM, context);
        Typeface unitTypeface = AppTypeFace.INSTANCE.getTypeFace(AppTypeFace.NORMAL, context);

        for (int i = 0; i < MAX_LINES; i++) {
            VALUE_SIZE_SPAN[i] = new AbsoluteSizeSpan((int) resources.getDimension(R.dimen.vitalsnap_result_text_value_size));
            UNIT_SIZE_SPAN[i] = new AbsoluteSizeSpan((int) resources.getDimension(R.dimen.vitalsnap_result_text_unit_size));

            VALUE_TYPEFACE_SPAN[i] = new CustomTypeFaceSpan("", valueTypeface, valueColor);
            UNIT_TYPEFACE_SPAN[i] = new CustomTypeFaceSpan("", unitTypeface, unitColor);
            VALUE_COLOR_SPAN[i] = new ForegroundColorSpan(valueColor);
            UNIT_COLOR_SPAN[i] = new ForegroundColorSpan(unitColor);
        }
    }

    /**
     * Uses defaults for result text and unit colors suitable for displaying a record in an
     * opaque <code>TextView</code> list item.
     *
     * @param context context to use for getting resources
     */
    public RecordFormatter(Context context) {
        // The value color is the platform white constant. The unit color comes from the app's
        // color resource, resolved against the context by ContextCompat.
        this(context, Color.WHITE, ContextCompat.getColor(context, R.color.white));
    }

    public SpannableStringBuilder formatResult(Record record) {
        return formatResult(record, true);
    }

    public SpannableStringBuilder formatResult(Record record, boolean includeUnit) {
        // This overload picks the formatter from the record's own peripheral. The
        // peripheral-taking overloads let a caller choose the formatting kind separately from the
        // record.
        return formatResult(record.getPeripheral(), record, includeUnit);
    }

    public SpannableStringBuilder formatResult(Peripheral peripheral, Record record) {
        return formatResult(peripheral, record, true);
    }

    public SpannableStringBuilder formatResult(Peripheral peripheral, Record record, boolean includeUnit) {
        // Each formatter casts the record to the class it expects (Biometrics, Diabetes or
        // Weight), so a record that does not match the peripheral type throws ClassCastException.
        // Types not listed here fall through to an empty builder.
        switch (peripheral.getType()) {
            case Thermometer:
                return formatThermometerResult(record, includeUnit);
            case BloodPressure:
                return formatBloodPressureResult(record, includeUnit);
            case HeartRate:
                return formatHeartRateResult(record, includeUnit);
            case GlucoseMeter:
                return formatGlucoseResult(record, includeUnit);
            case WeightScale:
                return formatWeightResult(record, includeUnit);
            case PulseOximeter:
                return formatPulseOximeterResult(record, includeUnit);
        }
        return new SpannableStringBuilder();
    }

    SpannableStringBuilder formatThermometerResult(Record record, boolean includeUnit) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Biometrics biometrics = (Biometrics) record;
        // The preferred unit is read on every call, so a changed preference affects the next
        // formatted result.
        Unit.Temperature currentUnit = UserData.getInstance(null).getPreferredTemperatureUnit();

        int start = sb.length();
        // The value uses the default locale's grouping and decimal separator, with up to three
        // fraction digits. For example, 36.6 is shown as "36,6" in a German locale.
        NumberFormat df = DecimalFormat.getInstance();
        sb.append(df.format(biometrics.getTemperatureWithUnit(currentUnit)));
        int end = sb.length();
        // INCLUSIVE_EXCLUSIVE means text appended at the end of this range is not covered. That
        // keeps the value spans off the unit appended after it.
        sb.setSpan(VALUE_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            // The unit range starts where the value ends and includes the separating space. For a
            // value "36.6", the unit spans run from index 4 to the new length.
            start = end;
            sb.append(" ");
            sb.append(currentUnit.toString());
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    SpannableStringBuilder formatGlucoseResult(Record record, boolean includeUnit) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Diabetes glucose = (Diabetes) record;
        Unit.Glucose currentUnit = UserData.getInstance(null).getPreferredGlucoseUnit();

        int start = sb.length();
        NumberFormat df;
        // mmol/L values always show exactly one decimal, so 5.44 becomes "5.4" and 6 becomes
        // "6.0". Other glucose units are rounded to whole numbers, so 108.6 becomes "109".
        if (currentUnit == Unit.Glucose.MMOLL) {
            df = DecimalFormat.getInstance();
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(1);
        }
        else {
            df = DecimalFormat.getIntegerInstance();
        }
        sb.append(df.format(glucose.getBloodGlucoseWithUnit(currentUnit)));
        int end = sb.length();
        sb.setSpan(VALUE_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            start = end;
            sb.append(" ");
            sb.append(currentUnit.toString());
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    SpannableStringBuilder formatBloodPressureResult(Record record, boolean includeUnit) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Biometrics bloodPressure = (Biometrics) record;
        NumberFormat df = DecimalFormat.getIntegerInstance();
        df.setParseIntegerOnly(true);

        int start = sb.length();
        // Line 1
        sb.append(df.format(bloodPressure.getSystolic()));
        // With systolic 120, diastolic 80, resting rate 72 and units on, the result is "120 / 80
        // mmHg\n72 bpm".
        sb.append(" / ");
        sb.append(df.format(bloodPressure.getDiastolic()));
        int end = sb.length();
        sb.setSpan(VALUE_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            start = end;
            sb.append(" ");
            sb.append("mmHg");
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Line 2
        sb.append('\n');
        start = sb.length();
        sb.append(df.format(bloodPressure.getRestingHeartrate()));
        end = sb.length();
        sb.setSpan(VALUE_SIZE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            start = end;
            sb.append(" ");
            sb.append("bpm");
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    SpannableStringBuilder formatHeartRateResult(Record record, boolean includeUnit) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Biometrics heartRate = (Biometrics) record;
        // Integer formatting rounds half-even, so 72.5 becomes "72" and 73.5 becomes "74".
        NumberFormat df = NumberFormat.getIntegerInstance();

        int start = sb.length();
        sb.append(df.format(heartRate.getRestingHeartrate()));
        int end = sb.length();
        sb.setSpan(VALUE_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            start = end;
            sb.append(" ");
            sb.append("bpm");
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    SpannableStringBuilder formatWeightResult(Record record, boolean includeUnit) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Weight weight = (Weight) record;
        Unit.Weight currentUnit = UserData.getInstance(null).getPreferredWeightUnit();

        int start = sb.length();
        // Weight always shows exactly one decimal in the default locale, so 70 becomes "70.0" and
        // 70.25 becomes "70.2" under half-even rounding.
        NumberFormat df = DecimalFormat.getInstance(Locale.getDefault());
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(1);
        sb.append(df.format(weight.getWeightWithUnit(currentUnit)));
        int end = sb.length();
        sb.setSpan(VALUE_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            start = end;
            sb.append(" ");
            sb.append(currentUnit.toString());
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    SpannableStringBuilder formatPulseOximeterResult(Record record, boolean includeUnit) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Biometrics pulseOximeter = (Biometrics) record;
        NumberFormat df = DecimalFormat.getIntegerInstance();

        int start = sb.length();
        // Line 1
        sb.append(df.format(pulseOximeter.getSpo2()));
        int end = sb.length();
        sb.setSpan(VALUE_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            start = end;
            // The percent sign follows two spaces rather than one, and the unit spans cover both
            // spaces. A full result reads "98  %\n64 bpm".
            sb.append("  ");
            sb.append("%");
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[0], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Line 2
        sb.append('\n');
        start = sb.length();
        sb.append(df.format(pulseOximeter.getRestingHeartrate()));
        end = sb.length();
        sb.setSpan(VALUE_SIZE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_TYPEFACE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(VALUE_COLOR_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (includeUnit) {
            start = end;
            sb.append(" ");
            sb.append("bpm");
            end = sb.length();
            sb.setSpan(UNIT_SIZE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_TYPEFACE_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(UNIT_COLOR_SPAN[1], start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }
}
