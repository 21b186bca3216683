/*
 * Turns a verification result and one matched request into display rows of Latvian labels and
 * values. details finds the matching document through document, follows each claim path into that
 * document's attributes, and emits an image row for a recognizable portrait or a label/value row
 * for anything else. Text values go through display, which unwraps nested objects and then formats
 * booleans, driving categories, ISO dates or general values through humanReadable. All methods are
 * static and no state is kept between calls.
 */
package lv.taltavex.nfcprobe;

import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResolvedFieldMapper {
    private ResolvedFieldMapper() {
    }

    /**
     * True as soon as any entry of "document_results" has a non-empty "details" array; a null
     * result, a missing array or entries that are not objects all count as having no details.
     */
    static boolean hasPerDocumentDetails(JSONObject result) {
        JSONArray results = result == null ? null : result.optJSONArray("document_results");
        if (results == null) return false;
        for (int i = 0; i < results.length(); i++) {
            JSONObject d = results.optJSONObject(i);
            JSONArray details = d == null ? null : d.optJSONArray("details");
            if (details != null && details.length() > 0) return true;
        }
        return false;
    }

    /**
     * Emits at most one row per claim, in claim order, and only for claims whose value exists and
     * is not JSON null. A missing document, "attributes" object or "claims" array yields an empty
     * array rather than an error.
     */
    static JSONArray details(JSONObject result, JSONObject match) throws JSONException {
        JSONArray rows = new JSONArray();
        // Without "meta" the docType passed is empty, which document never matches, so only the
        // match id can select the document.
        JSONObject doc = document(result, match.optString("id"), match.optJSONObject("meta") == null
                ? ""
                : match.optJSONObject("meta").optString("doctype_value"));
        if (doc == null) return rows;
        JSONObject attrs = doc.optJSONObject("attributes");
        JSONArray claims = match.optJSONArray("claims");
        if (attrs == null || claims == null) return rows;
        for (int i = 0; i < claims.length(); i++) {
            JSONObject claim = claims.optJSONObject(i);
            JSONArray path = claim == null ? null : claim.optJSONArray("path");
            // The first path element names the attribute group and the last names the claim; any
            // middle elements are ignored, so ["ns", "x", "given_name"] reads
            // attributes.ns.given_name.
            if (path == null || path.length() < 2) continue;
            JSONObject group = attrs.optJSONObject(path.optString(0));
            String claimName = path.optString(path.length() - 1);
            // An absent or null value produces no row at all, not a "—" row.
            if (group == null || !group.has(claimName) || group.isNull(claimName)) continue;
            // The image check runs first; a portrait whose bytes cannot be decoded or recognized
            // falls through and is shown as a text row.
            JSONObject imageDetail = imageDetail(claimName, group.opt(claimName));
            if (imageDetail != null) {
                rows.put(imageDetail);
                continue;
            }
            rows.put(new JSONObject()
                    .put("label", label(claimName))
                    .put("value", display(claimName, group.opt(claimName))));
        }
        return rows;
    }

    /**
     * Handles only the "portrait" claim and returns null whenever the value cannot become a usable
     * image, so the caller falls back to a text row. Decoded bytes are re-encoded with the
     * standard base64 alphabet whatever the input form was.
     */
    private static JSONObject imageDetail(String name, Object value) throws JSONException {
        if (!"portrait".equals(name)) return null;
        try {
            byte[] bytes = imageBytes(value);
            // The 4-byte minimum keeps the signature checks below within bounds; the upper limit
            // is 2 MiB (2,097,152 bytes).
            if (bytes == null || bytes.length < 4 || bytes.length > 2 * 1024 * 1024) return null;
            String mediaType;
            // The media type comes from the leading bytes matching the JPEG or PNG signature, not
            // from any declared type in the input; any other format is rejected.
            if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF) mediaType = "image/jpeg";
            else if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) mediaType = "image/png";
            else return null;
            return new JSONObject()
                    .put("label", label(name))
                    .put("value", Base64.getEncoder().encodeToString(bytes))
                    .put("type", "image")
                    .put("media_type", mediaType);
        } catch (IllegalArgumentException e) {
            // Reached when both base64 decoders reject the string in imageBytes.
            return null;
        }
    }

    /**
     * Accepts a base64 string, optionally behind a "data:image/" URI header, or an array of
     * integers 0 to 255 given directly or under an object's "data" key. Any other shape, a
     * non-number element or an out-of-range element yields null.
     */
    private static byte[] imageBytes(Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            int comma = s.indexOf(',');
            // Strips the URI header up to the first comma, so "data:image/png;base64,AAAA" becomes
            // "AAAA"; strings without that prefix are decoded whole.
            if (s.startsWith("data:image/") && comma > 0) s = s.substring(comma + 1);
            try {
                return Base64.getDecoder().decode(s);
            } catch (IllegalArgumentException first) {
                // The standard alphabet is tried first; if the URL-safe decoder also fails, its
                // exception propagates to imageDetail.
                return Base64.getUrlDecoder().decode(s);
            }
        }
        JSONArray array = value instanceof JSONArray ? (JSONArray) value
                : value instanceof JSONObject ? ((JSONObject) value).optJSONArray("data") : null;
        // The length is capped before allocating, which matches the size limit in imageDetail.
        if (array == null || array.length() > 2 * 1024 * 1024) return null;
        byte[] bytes = new byte[array.length()];
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (!(item instanceof Number)) return null;
            // intValue truncates fractions, so 12.7 is stored as byte 12.
            int v = ((Number) item).intValue();
            if (v < 0 || v > 255) return null;
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    /**
     * Returns the first document whose id or docType matches. An earlier document that matches
     * only by docType wins over a later one that matches by id. id and docType must be non-null;
     * an empty one matches nothing.
     */
    static JSONObject document(JSONObject result, String id, String docType) {
        // result must be non-null; a missing "documents" array gives null.
        JSONArray docs = result.optJSONArray("documents");
        if (docs == null) return null;
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.optJSONObject(i);
            // optString returns an empty string for a missing field, so the isEmpty guards are
            // what keep an empty id or docType from matching documents that simply lack that
            // field.
            if (d != null && ((!id.isEmpty() && id.equals(d.optString("id"))) || (!docType.isEmpty() && docType.equals(d.optString("docType"))))) return d;
        }
        return null;
    }

    /**
     * After unwrapping, booleans become "Jā" or "Nē", a driving_privileges array becomes its
     * category codes, a string in a date-named field is reformatted, and everything else goes to
     * humanReadable.
     */
    private static String display(String name, Object value) {
        value = unwrap(name, value);
        if (value instanceof Boolean) return (Boolean) value ? "Jā" : "Nē";
        if ("driving_privileges".equals(name) && value instanceof JSONArray) return categoryCodes(value);
        if (isDateField(name) && value instanceof String) return localizedDate((String) value);
        return localizedValue(value);
    }

    /**
     * Renders any JSON value as a single string, starting the recursion at depth 0.
     */
    static String localizedValue(Object value) {
        return humanReadable(value, 0);
    }

    /**
     * Peels up to four object layers. At each layer it prefers a key equal to the claim name,
     * otherwise descends into a sole key, and stops at an object with several keys and no such
     * key. For claim given_name, {"given_name": {"value": "X"}} becomes {"value": "X"} and then
     * "X".
     */
    private static Object unwrap(String claimName, Object value) {
        Object current = value;
        for (int depth = 0; depth < 4 && current instanceof JSONObject; depth++) {
            JSONObject object = (JSONObject) current;
            if (object.has(claimName) && !object.isNull(claimName)) {
                current = object.opt(claimName);
            } else if (object.length() == 1) {
                Iterator<String> keys = object.keys();
                current = keys.hasNext() ? object.opt(keys.next()) : current;
            } else {
                break;
            }
        }
        return current;
    }

    /**
     * Arrays are joined with ", ", objects with several keys become "Label: value" pairs joined
     * with "; ", and scalars go through String.valueOf with known status words translated. Items
     * that render empty or as "—" are dropped, and a container left with nothing renders as "—".
     */
    private static String humanReadable(Object value, int depth) {
        if (value == null || value == JSONObject.NULL) return "—";
        if (value instanceof Boolean) return (Boolean) value ? "Jā" : "Nē";
        // At depth 4 and below, arrays and objects are no longer expanded and fall through to
        // String.valueOf, which prints their raw JSON text.
        if (depth < 4 && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                String item = humanReadable(array.opt(i), depth + 1);
                if (item.isEmpty() || "—".equals(item)) continue;
                if (out.length() > 0) out.append(", ");
                out.append(item);
            }
            return out.length() == 0 ? "—" : out.toString();
        }
        if (depth < 4 && value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // A single-key object drops its key entirely, so {"status": "active"} renders as
            // "Aktīvs" with no label.
            if (object.length() == 1) {
                Iterator<String> keys = object.keys();
                return keys.hasNext() ? humanReadable(object.opt(keys.next()), depth + 1) : "—";
            }
            StringBuilder out = new StringBuilder();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String item = humanReadable(object.opt(key), depth + 1);
                if (item.isEmpty() || "—".equals(item)) continue;
                if (out.length() > 0) out.append("; ");
                out.append(label(key)).append(": ").append(item);
            }
            return out.length() == 0 ? "—" : out.toString();
        }
        // The status match is trimmed and case-insensitive, so " Revoked " gives "Atsaukts";
        // unmatched text is returned as given, untrimmed.
        String text = String.valueOf(value);
        switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "active": return "Aktīvs";
            case "inactive": return "Neaktīvs";
            case "revoked": return "Atsaukts";
            case "suspended": return "Apturēts";
            case "expired": return "Beidzies derīgums";
            case "unknown": return "Nezināms";
            case "valid": return "Derīgs";
            case "invalid": return "Nederīgs";
            case "full_time": return "Pilna laika";
            case "part_time": return "Nepilna laika";
            case "permanent": return "Pastāvīgs";
            case "temporary": return "Terminēts";
            default: return text;
        }
    }

    /**
     * Dates are recognized by name suffix, e.g. birth_date, issuanceDate or
     * entitlement_valid_until, plus the two valid_from spellings.
     */
    private static boolean isDateField(String name) {
        return name != null && (name.endsWith("_date") || name.endsWith("Date") || name.endsWith("_until")
                || "valid_from".equals(name) || "validFrom".equals(name));
    }

    /**
     * Only a string that is exactly yyyy-mm-dd is reordered to dd.mm.yyyy; a value carrying a time
     * part fails the whole-string match and comes back only trimmed.
     */
    private static String localizedDate(String value) {
        String date = value == null ? "" : value.trim();
        return date.matches("\\d{4}-\\d{2}-\\d{2}")
                ? date.substring(8, 10) + "." + date.substring(5, 7) + "." + date.substring(0, 4)
                : date;
    }

    /**
     * Entries may be objects, which supply "vehicle_category_code", or plain values read through
     * optString; empty codes are skipped. For example [{"vehicle_category_code": "B"}, "AM"] gives
     * "B, AM", and a non-array gives "".
     */
    static String categoryCodes(Object value) {
        if (!(value instanceof JSONArray)) return "";
        JSONArray categories = (JSONArray) value;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            String code = category == null ? categories.optString(i) : category.optString("vehicle_category_code");
            if (!code.isEmpty()) {
                if (out.length() > 0) out.append(", ");
                out.append(code);
            }
        }
        return out.toString();
    }

    /**
     * Also labels the keys of nested objects in humanReadable, and several claim names share one
     * label. Any unlisted name falls back to itself with underscores turned into spaces, so
     * "blood_type" shows as "blood type".
     */
    static String label(String claimName) {
        switch (claimName) {
            case "given_name": return "Vārds";
            case "family_name": return "Uzvārds";
            case "givenName": return "Vārds";
            case "familyName": return "Uzvārds";
            case "personal_administrative_number": return "Personas kods";
            case "person_identifier": return "Personas identifikators";
            case "person_identifier_type": return "Identifikatora veids";
            case "student_id": return "Skolēna ID";
            case "employee_id": return "Darbinieka ID";
            case "employee_number": return "Darbinieka numurs";
            case "document_number": return "Dokumenta numurs";
            case "document_id": return "Dokumenta ID";
            case "birth_date": return "Dzimšanas datums";
            case "birth_place": return "Dzimšanas vieta";
            case "issue_date": return "Izdošanas datums";
            case "expiry_date": return "Derīgs līdz";
            case "valid_from": return "Derīgs no";
            case "valid_until": return "Derīgs līdz";
            case "driving_privileges": return "Kategorijas";
            case "registration_number": return "Reģistrācijas numurs";
            case "vin": return "VIN";
            case "make": return "Marka";
            case "model": return "Modelis";
            case "registration_status": return "Reģistrācijas statuss";
            case "age_over_18": return "Vecums vismaz 18 gadi";
            case "age_over_21": return "Vecums vismaz 21 gads";
            case "sub": return "IBAN";
            case "psp": return "Banka";
            case "document_status": return "Dokumenta statuss";
            case "portrait": return "Portrets";
            case "nationality": return "Pilsonība";
            case "sex": return "Dzimums";
            case "resident_address": return "Dzīvesvietas adrese";
            case "resident_street": return "Iela";
            case "resident_house_number": return "Mājas numurs";
            case "resident_city": return "Dzīvesvietas pilsēta";
            case "resident_state": return "Reģions";
            case "resident_postal_code": return "Pasta indekss";
            case "resident_country": return "Rezidences valsts";
            case "formatted": return "Adrese";
            case "locality": return "Pilsēta";
            case "country": return "Valsts";
            case "region": return "Reģions";
            case "postal_code": return "Pasta indekss";
            case "street_address": return "Iela";
            case "house_number": return "Mājas numurs";
            case "municipality_name": return "Pašvaldība";
            case "fee_exemption_entitled": return "Tiesības uz maksas atvieglojumu";
            case "entitlement_valid_until": return "Tiesības spēkā līdz";
            case "school_name": return "Skola";
            case "school_registration_number": return "Skolas reģistrācijas numurs";
            case "class_group": return "Klase / grupa";
            case "education_level": return "Izglītības līmenis";
            case "enrollment_start_date": return "Mācību sākuma datums";
            case "employer_name": return "Darba devējs";
            case "policy_number": return "Polises numurs";
            case "policy_type": return "Polises veids";
            case "insurer_name": return "Apdrošinātājs";
            case "policy_holder_name": return "Polises turētājs";
            case "vehicle_registration_number": return "Transportlīdzekļa reģistrācijas numurs";
            case "vehicle_identification_number": return "VIN";
            case "vehicle_make": return "Marka";
            case "vehicle_model": return "Modelis";
            case "vehicle_registration_certificate_number": return "mVRC dokumenta numurs";
            case "coverage_summary": return "Pamata segums";
            case "addon_coverages": return "Papildsegumi";
            case "premium_amount": return "Prēmija";
            case "currency": return "Valūta";
            case "issuance_date": return "Izdošanas datums";
            case "employer_registration_number": return "Darba devēja reģistrācijas numurs";
            case "organization_unit": return "Struktūrvienība";
            case "position_title": return "Amats";
            case "employment_type": return "Nodarbinātības veids";
            case "employment_start_date": return "Darba sākuma datums";
            case "work_email": return "Darba e-pasts";
            case "work_phone": return "Darba tālrunis";
            case "issuing_authority": return "Izdevējiestāde";
            case "issuing_country": return "Izdevējvalsts";
            case "source_register": return "Avota reģistrs";
            case "card_type": return "Kartes veids";
            case "year": return "Gads";
            case "is_valid_for_fishing": return "Derīga makšķerēšanai";
            case "nationalID": return "Personas identifikators";
            case "title": return "Diploms";
            case "type": return "Kvalifikācijas veids";
            case "thematicArea": return "Tematiskā joma";
            case "awardingBody_legalName": return "Izglītības iestāde";
            case "awardingBody_registration": return "Iestādes reģistrācijas numurs";
            case "awardingDate": return "Piešķiršanas datums";
            case "eqfLevel": return "EQF līmenis";
            case "nqfLevel": return "NQF līmenis";
            case "creditPoint": return "Kredītpunktu veids";
            case "creditValue": return "Kredītpunktu skaits";
            case "issuanceDate": return "Izdošanas datums";
            case "validFrom": return "Spēkā no";
            case "credential_holder": return "Kartes turētājs";
            case "social_security_pin": return "Sociālās apdrošināšanas identifikators";
            case "subject": return "Subjekts";
            case "competent_institution": return "Kompetentā iestāde";
            case "starting_date": return "Derīga no";
            case "ending_date": return "Derīga līdz";
            case "ticket_id": return "Biļetes ID";
            case "product_name": return "Biļetes veids";
            case "venue_name": return "Norises vieta";
            case "admissions": return "Apmeklētāji";
            case "entry_type": return "Ieejas veids";
            case "order_reference": return "Pirkuma atsauce";
            case "stay_id": return "Rezervācijas ID";
            case "booking_reference": return "Rezervācijas atsauce";
            case "guest_given_name": return "Viesa vārds";
            case "guest_family_name": return "Viesa uzvārds";
            case "hotel_name": return "Viesnīca";
            case "room_type": return "Numura veids";
            case "room_number": return "Numura numurs";
            case "guests": return "Viesi";
            case "breakfast_included": return "Brokastis";
            case "parking_included": return "Auto stāvvieta";
            case "spa_included": return "SPA";
            case "issued_at": return "Izsniegts";
            case "issuer_id": return "Izdevēja ID";
            case "product_id": return "Produkta ID";
            case "venue_id": return "Norises vietas ID";
            case "hotel_id": return "Viesnīcas ID";
            case "status_ref": return "Statusa adrese";
            case "online_status_required": return "Nepieciešama tiešsaistes statusa pārbaude";
            case "venue_access": return "Derīga objektos";
            case "supporter_listing": return "Ziedotāja statuss";
            case "supporter_name": return "Atbalstītājs";
            default: return claimName.replace('_', ' ');
        }
    }
}
