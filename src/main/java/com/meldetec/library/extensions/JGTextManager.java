/*
 * Provides process-wide localized text and formatting for an Android app. A singleton, built once
 * by init, reflects over a class of int fields to map lowercased field names to string resource
 * ids and back. It also loads typefaces from the assets fonts folder and caches unit templates
 * read from those resources. Lookups by key or by id go through getLocalizedOr and lookupOr to
 * Resources.getString, and the cached templates feed the distance, time, coordinate and track-info
 * formatters. Static helpers cover $[name] token substitution, line splitting and joining, HTML
 * parsing with custom font spans, and plain distance formatting, while the dialog and toast
 * helpers build keys by appending suffixes such as _message, _title, _ok, _yes and _no to a base
 * key.
 */
package com.meldetec.library.extensions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class JGTextManager {

    /**
     * The unit templates below are format strings read from string resources by loadUnits; each is
     * null when its key has no matching field.
     */
    private String slopeUnit;

    private String distanceUnitM;;
    private String distanceUnitKm;;
    private String distanceUnitNumberKm;;
    private String latitudeUnitN;
    private String latitudeUnitS;
    private String longitudeUnitW;
    private String longitudeUnitE;
    private String latLonUnit;
    private String gpsUnit;
    private String timeUnitH;
    private String timeUnitH_Min;
    private String timeUnitMin;
    /**
     * The three language codes start as the uppercased value of the language resource; the
     * set...Language methods replace them with an entry from a supplied list.
     */
    private String primaryLanguage;

    private String secondaryLanguage;
    private String fallbackLanguage;

    /**
     * Shared static formatters built with the default locale; "#" drops trailing zeros, so 5.0
     * prints as "5" and 5.26 with one decimal as "5.3".
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");

    /**
     * Set only by init and null until then, which the static helpers check before they use fonts
     * or resource ids.
     */
    private static JGTextManager instance;
    /**
     * Reverse of intValues, mapping a resource id to its lowercased field name; getString uses it
     * to turn an id back into a key.
     */
    private SparseArray<String> fieldNames;
    private String languageCode;
    private Resources resources;

    /**
     * Typefaces keyed by asset file name without its extension; null when the fonts folder can't
     * be listed.
     */
    private HashMap<String, Typeface> fonts;
    /**
     * Lowercased names of the public int fields of the strings class, mapped to their values,
     * which are used as string resource ids.
     */
    private HashMap<String, Integer> intValues;

    /**
     * Fonts are loaded first; setup then fills resources, the id maps and the unit templates, so
     * no lookup works until the whole constructor has finished.
     */
    public JGTextManager(Context context, Class strings) {
        loadFonts(context);
        setup(context, strings);
    }

    /**
     * Returns null until init has run.
     */
    public static JGTextManager getInstance() {

        return instance;
    }

    /**
     * Takes alternating key and value elements and passes each even-indexed element to put along
     * with the element after it, so {"a","1","b","2"} gives two pairs. A null array or an odd
     * length returns null instead of a map.
     */
    public static MetadataMap toPairMap(String[] info) {

        MetadataMap ret = null;

        if (info != null && info.length % 2 == 0) {

            ret = new MetadataMap(info.length / 2);
            for (int n = 0; n < info.length; n += 2) {

                ret.put(info[n], info[n + 1]);
            }
        }

        return ret;
    }

    /**
     * Uses fixed "m" and "Km" suffixes rather than resource templates. At the boundaries, 999.4
     * gives "999 m", exactly 1000 falls to the last branch as "1 Km", 5432 gives "5.43 Km", 12345
     * gives "12.3 Km", 50000 stays in the one-decimal branch as "50 Km", and 75000 gives "75 Km".
     */
    public static String formatDistance(float mts)
    {
        if (mts < 1000) // menos de 1Km > mts
            return String.format(Locale.ENGLISH, "%d m", Math.round(mts));

        else if (mts > 50000) // Mas de 50km > km bonito
            return String.format(Locale.ENGLISH, "%d Km", Math.round(0.001f * mts));

        else if (mts > 10000) // Entre 10 y 50km > km:hm decimales (decenas y & decimas KM
            return String.format("%s Km", oneDecimalFormat.format(0.001f * mts));

        else // Entre 1 y 10km => Km:dm decimales (unidades y decimas KM:
            return String.format("%s Km", twoDecimalFormat.format(0.001f * mts));
    }

    /**
     * When the singleton exists, reads the resource id at the attribute index and resolves it
     * through getString, so the text comes from the id-to-key maps; otherwise the TypedArray's own
     * string value is returned.
     */
    public static String getStyledString(TypedArray values, int idx)
    {
        if (instance != null) {

            return instance.getString(values.getResourceId(values.getIndex(idx), 0));
        }

        return values.getString(values.getIndex(idx));
    }

    /**
     * Reads the whole stream with the platform default charset and appends a newline after every
     * line, so "a\nb" comes back as "a\nb\n"; a read failure returns null.
     */
    public static String readStream(InputStream stream)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        try {

            String line;
            while ((line = reader.readLine())!= null) {
                sb.append(line).append("\n");
            }
        }
        catch (Exception e) {

            Log.e("JGTextManager", "Error reading from string, " + e.getMessage());
            return null;
        }

        try {

            reader.close();
        }
        catch (IOException e) {

            Log.e("JGTextManager", "Error closing reader, " + e.getMessage());
        }

        return sb.toString();
    }

    /**
     * Splits on newlines, trims each line and joins the lines with single spaces, so "a\n  b "
     * becomes "a b"; null input or a single line is returned unchanged and untrimmed.
     */
    public static String joinLines(String string) {

        String ret = string;

        if (string != null) {

            String lines[] = string.split("\n");
            if (lines.length > 1) {

                StringBuilder result = new StringBuilder(string.length());
                for (String line : lines) {

                    // The separator is added only once something has been written, so leading
                    // empty lines add no space.
                    if (result.length() > 0)
                        result.append(" ");

                    result.append(line.trim());
                }

                ret = result.toString();
            }
        }

        return ret;
    }

    /**
     * Tokens is a flat list of name and value pairs, and a name without a leading $ is matched as
     * $[name], so ["name","Ana"] turns "Hi $[name]" into "Hi Ana". Null text gives an empty
     * string, a null list leaves the text as it is, and an unpaired last element is ignored.
     */
    public static String replaceTokens(String text, List<String> tokens) {

        String ret = text;

        if (ret == null) {

            ret = "";
        }
        else if (tokens != null) {

            StringBuilder result = new StringBuilder(text);
            for (int i = 0, count = tokens.size() / 2, p; i < count; i++) {

                String token = tokens.get(i * 2);
                if (!token.startsWith("$"))
                    token = "$[" + token + "]";

                String value = tokens.get(i * 2 + 1);
                // A negative start index makes indexOf search from the beginning.
                p = -1;
                // The next search starts after the inserted value, so a value that contains its
                // own token is not matched again.
                while ((p = result.indexOf(token, p)) != -1) {

                    result.replace(p, p + token.length(), value);
                    p += value.length();
                }
            }

            ret = result.toString();
        }

        return ret;
    }

    /**
     * Performs the same substitution as replaceTokens on an array of pairs, without its null
     * handling; formatDistanceAndTime and the token dialog and toast helpers use it.
     */
    public static String replaceTokensArray(String text, String[] tokens) {

        StringBuilder result = new StringBuilder(text);
        for (int i = 0, count = tokens.length / 2, p; i < count; i++) {

            String token = tokens[i * 2];
            if (!token.startsWith("$"))
                token = "$[" + token + "]";

            String value = tokens[i * 2 + 1];
            p = -1;
            while ((p = result.indexOf(token, p)) != -1) {

                result.replace(p, p + token.length(), value);
                p += value.length();
            }
        }

        return result.toString();
    }

    /**
     * Appends tag and line pairs to list, naming the first line tag and later ones tag_2, tag_3
     * and so on, so "desc" with "a\r\nb" adds "desc","a","desc_2","b", the layout replaceTokens
     * reads. A null tag or text adds nothing, and the same list is returned.
     */
    public static List<String> splitLinesInto(String tag, String text, List<String> list) {

        if (tag != null && text != null) {

            String lines[] = text.replace("\r", "").split("\n");
            String tagTemplate = tag + "_%d";
            for (int n = 0; n < lines.length; n++) {

                list.add(n > 0 ? String.format(tagTemplate, n + 1) : tag);
                list.add(lines[n]);
            }
        }

        return list;
    }

    /**
     * Each file under assets/fonts becomes a Typeface keyed by its name without extension, so
     * "Title.ttf" is stored as "Title", the name that CustomTypeFaceSpan and getFont look up.
     */
    private void loadFonts(Context context) {
        AssetManager assets = context.getAssets();
        try {

            String[] fontFiles = assets.list("fonts");

            fonts = new HashMap<>(fontFiles.length, 1.0f);
            for (String fontFileName : fontFiles) {

                Typeface font = Typeface.createFromAsset(assets, "fonts/" + fontFileName);
                if (font != null) {

                    int pos = fontFileName.lastIndexOf('.');
                    // pos > 0 keeps a name that starts with a dot whole.
                    if (pos > 0)
                        fontFileName = fontFileName.substring(0, pos);

                    fonts.put(fontFileName, font);
                }
            }
        }
        catch (IOException e) {

            Log.e("JGTextView", "Fonts folder doesn't exits");
            // A null map turns applyCustomFonts into a no-op and makes getFont return null.
            fonts = null;
        }
    }

    /**
     * Builds the singleton on the first call only, and later calls ignore their arguments. It must
     * run before the static helpers can resolve ids or apply fonts.
     */
    public static void init(Context context, Class strings) {

        if (instance == null)
            instance = new JGTextManager(context, strings);
    }

    /**
     * The lint check is suppressed because TypefaceSpan is Parcelable and this subclass declares
     * no CREATOR.
     */
    @SuppressLint("ParcelCreator")
    private class CustomTypeFaceSpan extends TypefaceSpan {

        /**
         * The loaded font for the family name, or null when no asset font has that name; with null
         * the span behaves like a plain TypefaceSpan.
         */
        private Typeface typeface;

        CustomTypeFaceSpan(String family) {
            
            super(family);

            typeface = fonts != null ? fonts.get(family) : null;
        }

        /**
         * Sets the typeface and emulates its own bold and italic style flags with fake bold and a
         * -0.25 horizontal skew.
         */
        private void applyFont(Paint paint) {
            int style = typeface.getStyle();
            paint.setFakeBoldText((style & Typeface.BOLD) != 0);

            if ((style & Typeface.ITALIC) != 0)
                paint.setTextSkewX(-0.25f);

            paint.setSubpixelText(true);
            paint.setTypeface(typeface);
        }

        private boolean hasFont() {

            return typeface != null;
        }

        /**
         * Drawing and measuring apply the same font, so the measured width matches what is drawn.
         */
        @Override
        public void updateDrawState(TextPaint ds) {

            if (typeface != null)
                applyFont(ds);
            else
                super.updateDrawState(ds);
        }

        @Override
        public void updateMeasureState(TextPaint ds) {

            if (typeface != null)
                applyFont(ds);
            else
                super.updateMeasureState(ds);
        }
    }

    /**
     * Replaces each TypefaceSpan whose family names a loaded font with a CustomTypeFaceSpan over
     * the same range; spans for unknown families are left in place.
     */
    private void applyCustomFonts(Spannable spans) {

        if (fonts != null) {

            TypefaceSpan[] cf = spans.getSpans(0, spans.length(), TypefaceSpan.class);
            for (TypefaceSpan face : cf) {

                CustomTypeFaceSpan newFace = new CustomTypeFaceSpan(face.getFamily());
                if (newFace.hasFont()) {
                    int start = spans.getSpanStart(face);
                    int end = spans.getSpanEnd(face);
                    // The old span is removed before the new one is set, so only one typeface span
                    // covers the range.
                    spans.removeSpan(face);
                    spans.setSpan(newFace, start, end, 0);
                }
            }
        }
    }

    /**
     * Reads every public int field of the class, putting lowercased names into intValues and
     * values back into fieldNames; when two fields share a value, fieldNames keeps only one of
     * their names.
     */
    private void loadIntFields(Class fieldsClass) {

        Field[] fields = fieldsClass.getFields();
        intValues = new HashMap<>(fields.length);
        fieldNames = new SparseArray<>(fields.length);
        for (Field field : fields) {

            if (field.getType() == Integer.TYPE) {

                try {

                    String name = field.getName().toLowerCase();
                    // For a static field getInt ignores its object argument, so this reads the
                    // static value.
                    int val = field.getInt(field);
                    intValues.put(name, val);
                    fieldNames.put(val, name);
                }
                catch (IllegalAccessException e) {

                    Log.d("JGTextManager", "field invalid value or null " + field.getName());
                }
            }
        }
    }

    /**
     * Picks a template by size: 45 uses timeUnitMin with 45, 120 uses timeUnitH with 2, and 135
     * uses timeUnitH_Min with 2 and 15.
     */
    private String formatMinutes(int minutes)
    {
        if (minutes < 60) {

            return String.format(timeUnitMin, minutes);
        }
        else {

            int rmin = minutes % 60;
            if (rmin == 0)
                return String.format(timeUnitH, minutes / 60);
            else
                return String.format(timeUnitH_Min, minutes / 60, rmin);
        }
    }

    /**
     * & is replaced first so the ampersands of entities added by the later replacements are not
     * escaped again; "a<b" becomes "a&lt;b".
     */
    public static String escapeHtml(String text) {

        return text.replace("&", "&amp;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#x27;")
                   .replace(">", "&gt;")
                   .replace("<", "&lt;");
    }

    /**
     * The key must already be lowercased, because intValues holds lowercased names; getLocalizedOr
     * performs that step.
     */
    private String lookupOr(String key, String elseStr) {

        Integer resId = intValues.get(key);
        return resId != null ? resources.getString(resId) : elseStr;
    }

    /**
     * The id maps must exist before loadUnits and the language lookup, since both go through
     * getText.
     */
    private void setup(Context context, Class strings) {

        resources = context.getResources();
        loadIntFields(strings);
        loadUnits();
        languageCode = getText("language").toUpperCase();
        primaryLanguage = languageCode;
        secondaryLanguage = languageCode;
        fallbackLanguage = languageCode;
    }

    /**
     * Lowercases first so only lowercase letters need mapping, then replaces each character of
     * from with the one at the same index in to; both strings hold 17 characters.
     */
    public static String stripAccents(String s) {

        s = s.toLowerCase();
        String from = "\u00e1\u00e0\u00e4\u00e9\u00e8\u00eb\u00ed\u00ec\u00ef\u00f3\u00f2\u00f6\u00fa\u00f9\u00fc" + "\u00f1" + "\u00e7";
        String to =   "aaaeeeiiiooouuu"+ "n" + "c";
        for (int i= 0; i < from.length(); i++)
            s = s.replace(from.charAt(i), to.charAt(i));

        return s;
    }

    /**
     * Track info templates 0 to 2, indexed by the case that formatDistanceAndTime chooses.
     */
    private String[] trackInfoLabels = new String[3];
    /**
     * Caches every unit and label template once at setup; a key with no matching field leaves a
     * null entry.
     */
    private void loadUnits() {

        slopeUnit = this.getText("global_slope_unit");

        distanceUnitM = this.getText("global_distance_unit_m");
        distanceUnitKm = this.getText("global_distance_unit_km");
        distanceUnitNumberKm = this.getText("global_distance_unit_number_km");
        latitudeUnitN = this.getText("global_latitude_unit_n");
        latitudeUnitS = this.getText("global_latitude_unit_s");
        longitudeUnitW = this.getText("global_longitude_unit_w");
        longitudeUnitE = this.getText("global_longitude_unit_e");
        latLonUnit = this.getText("global_lat_lon_unit");
        gpsUnit = this.getText("global_gps_unit");
        timeUnitH = this.getText("global_time_unit_h");
        timeUnitMin = this.getText("global_time_unit_min");
        timeUnitH_Min = this.getText("global_time_unit_h_min");
        for (int i = 0; i < trackInfoLabels.length; i++)
            trackInfoLabels[i] = this.getText("guide_track_info_" + i);

        // difficultyLabels is declared further down, but field initializers run before the
        // constructor body, so the array already exists here.
        for (int i = 0; i < difficultyLabels.length; i++)
            difficultyLabels[i] = this.getText("guide_difficulty_" + i);
    }

    /**
     * Returns a boxed Boolean that is true for null or a zero-length string.
     */
    public static Boolean isEmpty(String text) {

        return text == null || text.length() == 0;
    }

    /**
     * Null or empty input returns null. API 24 and later use the flag-taking overload in legacy
     * mode and older versions the single-argument one; the result then passes through
     * applyCustomFonts when the singleton exists.
     */
    public static Spannable fromHtml(String html)
    {

        Spannable spans = null;

        if (html != null && html.length() > 0) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                spans = (Spannable) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);

            else
                spans = (Spannable) Html.fromHtml(html);

            if (instance != null)
                instance.applyCustomFonts(spans);
        }

        return spans;
    }

    /**
     * Shared name and value pairs for replaceTokensArray, matched as $[recorridoKm] and
     * $[recorridoMin]. Slots 1 and 3 are filled on each call, which is why formatDistanceAndTime
     * locks this object.
     */
    private String[] formatArgs = new String[] { "recorridoKm", null, "recorridoMin", null };

    /**
     * Above 100 km it uses distanceUnitKm with a rounded integer, so 150.4 gives 150; otherwise it
     * uses distanceUnitNumberKm with one decimal, so 12.34 gives "12.3".
     */
    private String formatKm(float km)
    {
        return km > 100 ? String.format(distanceUnitKm, Math.round(km)) :
                          String.format(distanceUnitNumberKm, oneDecimalFormat.format(km));
    }

    /**
     * Returns the list entry, in its own case, that equals languageCode ignoring case, so "es" for
     * code "ES"; failing that the first entry; a null or empty list keeps languageCode.
     */
    private String pickLanguage(List<String> languages) {

        if (languages != null && languages.size() > 0) {
            for (String language : languages)
                if (language.equalsIgnoreCase(languageCode))
                    return language;

            // No match: take the first available language
            return languages.get(0);
        }

        return languageCode;
    }

    /**
     * Works like lookupOr with a null default; the key is not lowercased here.
     */
    private String lookupInt(String key) {

        Integer resId = intValues.get(key);
        return resId != null ? resources.getString(resId) : null;
    }

    /**
     * Parses the resource string as an int; a missing key or a non-numeric value such as "12sp"
     * returns elseNum.
     */
    public int getIntOr(String key, int elseNum) {

        String result = lookupInt(key);

        if (result != null) {

            try {

                return Integer.parseInt(result);
            }
            catch (Exception e) {
                Log.e("JGTextManager", "font size in strings " + key + " doesn't exists");
            }
        }

        return elseNum;
    }

    /**
     * Converts decimal degrees to degrees, minutes and rounded seconds, passed to latLonUnit in
     * that order with W for negative values, so -2.5125 gives 2, 30, 45 and the west unit.
     */
    public String formatLongitude(double lon) {

        String unit;
        if (lon < 0) {

            lon = -lon;
            unit = longitudeUnitW;
        }
        else {

            unit = longitudeUnitE;
        }

        int deg = (int) lon;
        double degmin = (lon - deg) * 60;
        int min = (int) degmin;
        long sec = Math.round((degmin - min) * 60);
        return String.format(latLonUnit, deg, min, sec, unit);
    }

    /**
     * gpsUnit receives the latitude text first and the longitude second, the reverse of the
     * parameter order.
     */
    public String formatCoordinates(double longitude, double latitude)
    {
        return String.format(gpsUnit, formatLatitude(latitude), formatLongitude(longitude));
    }

    /**
     * Template 0 is distance and time, 1 distance only and 2 time only; with minutes <= 0 and
     * 0.001 km (1 m) or less it returns null. For example, 5.2 km and 90 minutes fills both slots
     * and uses trackInfoLabels[0].
     */
    public String formatDistanceAndTime(float distanceKm, int minutes)
    {
        int infoTemplate;

        if (minutes > 0)
            infoTemplate = distanceKm > 0.001f ? 0 : 2; // km + min o min
        else
            infoTemplate = distanceKm > 0.001f ? 1 : -1; // km o null

        String info = null;
        synchronized (this) {

            // Only the slots the chosen template uses are refreshed, and the other slot keeps its
            // value from an earlier call.
            switch (infoTemplate) {

                case 0:
                    formatArgs[1] = formatKm(distanceKm);
                    formatArgs[3] = formatMinutes(minutes);
                    break;

                case 1:
                    formatArgs[1] = formatKm(distanceKm);
                    break;

                case 2:
                    formatArgs[3] = formatMinutes(minutes);
                    break;

                // Returning inside the block releases the lock.
                default:
                    return null;
            }

            info = replaceTokensArray(trackInfoLabels[infoTemplate], formatArgs);
        }
        return info;
    }

    /**
     * Maps the id back to its field name and looks that name up; 0, or an id no field holds, gives
     * null.
     */
    public String getString(int id)
    {
        return id != 0 ? getText(fieldNames.get(id)) : null;
    }

    public String getStringOr(int id, String defaultValue)
    {
        // Id 0 returns the default.
        return id != 0 ? getLocalizedOr(fieldNames.get(id), defaultValue) : defaultValue;
    }

    /**
     * Lowercases the key so lookups ignore case; a null key or an unknown name returns elseString.
     */
    public String getLocalizedOr(String key, String elseString) {

        return key != null ? lookupOr(key.toLowerCase(), elseString) : elseString;
    }

    /**
     * Keeps the part after the first dash, lowercased, so "en-US" gives "us" and "ES" gives "es";
     * null input returns null.
     */
    public List<String> lowerCaseAfterDash(List<String> languages) {

        ArrayList<String> ret = null;
        if (languages != null) {

            ret = new ArrayList<>(languages.size());
            for (String language : languages) {

                int dash = language.indexOf("-");
                if (dash == -1)
                    ret.add(language.toLowerCase());
                else
                    ret.add(language.substring(dash + 1).toLowerCase());
            }
        }

        return ret;
    }

    /**
     * The message comes from the key plus _message; a missing key shows an empty toast, and a null
     * context shows nothing.
     */
    public void showToast(String stringKey, Context context, int duration)
    {
        if (context != null) {
            String message = getLocalizedOr(stringKey + "_message", "");
            Toast.makeText(context, message, duration).show();
        }
    }

    /**
     * The _message text serves as a String.format pattern, applied with the default locale.
     */
    public void showToastFormat(String stringKey, Context context, int duration, Object... args)
    {
        if (context != null) {

            String message = String.format(getLocalizedOr(stringKey + "_message", ""), args);
            Toast.makeText(context, message, duration).show();
        }
    }

    /**
     * The args are name and value pairs substituted into the _message text.
     */
    public void showToastTokens(String stringKey, Context context, int duration, String... args)
    {
        if (context != null) {

            String message = replaceTokensArray(getLocalizedOr(stringKey + "_message", ""), args);
            Toast.makeText(context, message, duration).show();
        }
    }

    /**
     * Title and button use getText, so a missing _title or _ok key gives null there, while a
     * missing _message gives an empty message. The dialog is not cancelable, so back press and
     * outside touches don't close it.
     */
    public void showDialog(String stringKey, DialogInterface.OnClickListener listener, Activity activity)
    {
        if (activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getLocalizedOr(stringKey + "_message", ""));
            builder.setTitle(getText(stringKey + "_title"));
            builder.setPositiveButton(getText(stringKey + "_ok"), listener);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Substitutes the same token pairs into both the message and the title.
     */
    public void showDialogTokens(String stringKey, DialogInterface.OnClickListener listener, Activity activity, String... tokens)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(replaceTokensArray(getLocalizedOr(stringKey + "_message", ""), tokens));
        builder.setTitle(replaceTokensArray(getLocalizedOr(stringKey + "_title", ""), tokens));
        builder.setPositiveButton(getText(stringKey + "_ok"), listener);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Here the message uses getText and is null when missing, while the title defaults to empty;
     * the _yes and _no keys label the two buttons.
     */
    public void showConfirm(String stringKey, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick, Activity activity)
    {
        if (activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getText(stringKey + "_message"));
            builder.setTitle(getLocalizedOr(stringKey + "_title", ""));
            builder.setPositiveButton(getText(stringKey + "_yes"), onYesClick);
            builder.setNegativeButton(getText(stringKey + "_no"), onNoClick);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The _message text is a String.format pattern filled with args.
     */
    public void showConfirmFormat(String stringKey, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick, Activity activity, Object... args)
    {
        if (activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(String.format(getLocalizedOr(stringKey + "_message", ""), args));
            builder.setTitle(getText(stringKey + "_title"));
            builder.setPositiveButton(getText(stringKey + "_yes"), onYesClick);
            builder.setNegativeButton(getText(stringKey + "_no"), onNoClick);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Substitutes the same token pairs into both the message and the title.
     */
    public void showConfirmTokens(String stringKey, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick, Activity activity, String... args)
    {
        if (activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(replaceTokensArray(getLocalizedOr(stringKey + "_message", ""), args));
            builder.setTitle(replaceTokensArray(getLocalizedOr(stringKey + "_title", ""), args));
            builder.setPositiveButton(getText(stringKey + "_yes"), onYesClick);
            builder.setNegativeButton(getText(stringKey + "_no"), onNoClick);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Holds the uppercased language resource value until setPrimaryLanguage replaces it with a
     * list entry as given.
     */
    public String getPrimaryLanguage() {
        
        return primaryLanguage;
    }

    /**
     * Same conversion as formatLongitude, with S for negative values and N otherwise.
     */
    public String formatLatitude(double lat) {

        String unit;
        if (lat < 0) {

            lat = -lat;
            unit = latitudeUnitS;
        }
        else {

            unit = latitudeUnitN;
        }

        int deg = (int) lat;
        double degmin = (lat - deg) * 60;
        int min = (int) degmin;
        long sec = Math.round((degmin - min) * 60);
        return String.format(latLonUnit, deg, min, sec, unit);
    }

    /**
     * Values below -9990 return an empty string; others are rounded, so 12.6 gives 13 in
     * distanceUnitM.
     */
    String formatMeters(float meters) {

        return meters < -9990 ? "" : String.format(distanceUnitM, Math.round(meters));
    }

    /**
     * Each set...Language method passes the list through pickLanguage, so a null list restores
     * languageCode.
     */
    public void setFallbackLanguage(List<String> languages) {

        fallbackLanguage = pickLanguage(languages);
    }

    /**
     * Same thresholds and rounding as formatDistance, but uses the resource templates
     * distanceUnitM, distanceUnitKm and distanceUnitNumberKm.
     */
    public String formatDistanceFull(float meters) {

        if (meters < 1000) // menos de 1Km > mts
            return String.format(distanceUnitM, Math.round(meters));

        else if (meters > 50000) // Mas de 50km > km bonito
            return String.format(distanceUnitKm, Math.round(0.001f * meters));

        else if (meters > 10000) // Entre 10 y 50km > km:hm decimales (decenas y & decimas KM
            return String.format(distanceUnitNumberKm, oneDecimalFormat.format(0.001f * meters));

        else // Entre 1 y 10km => Km:dm decimales (unidades y decimas KM:
            return String.format(distanceUnitNumberKm, twoDecimalFormat.format(0.001f * meters));
    }

    public void setSecondaryLanguage(List<String> languages) {

        secondaryLanguage = pickLanguage(languages);
    }

    /**
     * Gives one-decimal text with trailing zeros dropped, so 3.14 gives "3.1" and 3.0 gives "3".
     */
    String formatOneDecimal(float meters) {

        return oneDecimalFormat.format(meters);
    }

    public void setPrimaryLanguage(List<String> languages) {

        primaryLanguage = pickLanguage(languages);
    }

    /**
     * styleCode is an asset font file name without its extension.
     */
    public Typeface getFont(String styleCode) {

        return styleCode != null && fonts != null ? fonts.get(styleCode) : null;
    }

    /**
     * Appends the secondary language code, so "title" with "EN" gives "titleEN"; the Res variant
     * adds "_res" after it.
     */
    public String withSecondarySuffix(String text) {

        return text + secondaryLanguage;
    }

    public String withSecondarySuffixRes(String text) {

        return text + secondaryLanguage + "_res";
    }

    /**
     * Appends the fallback code in the same way as withSecondarySuffix.
     */
    public String withFallbackSuffix(String text) {

        return text + fallbackLanguage;
    }

    public String withFallbackSuffixRes(String text) {

        return text + fallbackLanguage + "_res";
    }

    /**
     * Returns null when the key is unknown.
     */
    public String getText(String key) {

        return getLocalizedOr(key, null);
    }

    /**
     * Difficulty templates 0 to 9, filled by loadUnits.
     */
    private String[] difficultyLabels = new String[10];
}
