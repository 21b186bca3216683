/*
 * Fills display fields in document JSON objects, changing them in place. enrichMdocResult walks a
 * result's document_results array, and enrichFromCredential updates one document from a credential
 * description. Both take names and technical type names from the id-keyed tables localizedName and
 * technicalName, and both write through put, which drops a failed write instead of throwing.
 * formatLabel shortens a stored format string to a display label.
 */
package lv.taltavex.nfcprobe;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DocumentDisplay {
    private DocumentDisplay() {}

    static void enrichMdocResult(JSONObject result) {
        // A null result or a missing document_results array ends the call with nothing changed,
        // and entries that are not objects are skipped below.
        JSONArray documents = result == null ? null : result.optJSONArray("document_results");
        if (documents == null) return;
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i); if (document == null) continue;
            String id = document.optString("id");
            // name is always rewritten: a known id gets its fixed Latvian label, and any other id
            // keeps the existing name unless it is blank. technical_name and format are filled
            // only when empty, so values that are already set win.
            put(document, "name", localizedName(id, document.optString("name")));
            if (document.optString("technical_name").isEmpty()) put(document, "technical_name", technicalName(id));
            if (document.optString("format").isEmpty()) put(document, "format", "mso_mdoc");
        }
    }

    static void enrichFromCredential(JSONObject document, JSONObject credential) {
        if (document == null || credential == null) return;
        // The credential id wins over the document id. format is always overwritten, and becomes
        // mso_mdoc when the credential has none.
        String id = credential.optString("id", document.optString("id"));
        put(document, "name", localizedName(id, document.optString("name")));
        put(document, "format", credential.optString("format", "mso_mdoc"));
        JSONObject meta = credential.optJSONObject("meta");
        // The technical name is taken from the first non-empty of meta.doctype_value, the first
        // vct_values entry, meta.vct and the id table. For example, a meta with only vct_values
        // ["x"] gives "x", and no meta at all gives technicalName(id).
        String technical = meta == null ? "" : meta.optString("doctype_value");
        if (technical.isEmpty() && meta != null) {
            JSONArray values = meta.optJSONArray("vct_values");
            if (values != null && values.length() > 0) technical = values.optString(0);
            if (technical.isEmpty()) technical = meta.optString("vct");
        }
        if (technical.isEmpty()) technical = technicalName(id);
        put(document, "technical_name", technical);
    }

    private static void put(JSONObject target, String key, String value) {
        // A JSONException is swallowed, so that key stays unchanged while the caller's later keys
        // are still written.
        try { target.put(key, value); } catch (JSONException ignored) {}
    }

    static String formatLabel(String format) {
        // Matching ignores case and checks jwt first, so "mdoc+jwt" gives "JWT". Null or empty
        // gives "mDOC", and any other value comes back unchanged in its original case.
        String value = format == null ? "" : format.toLowerCase(Locale.ROOT);
        if (value.contains("jwt")) return "JWT";
        if (value.contains("mdoc") || value.isEmpty()) return "mDOC";
        return format;
    }

    static String localizedName(String id, String fallback) {
        switch (id) {
            case "pid": return "Personas identitāte · PID";
            case "mdl": return "Vadītāja apliecība";
            case "vehicle": return "Reģistrācijas apliecība";
            case "age": return "Vecuma apliecinājums";
            case "photo_id": return "Foto identitātes dokuments";
            case "diploma": return "Izglītības diploms";
            case "ehic": return "EVAK · veselības apdrošināšana";
            case "gaming_hall": return "Spēļu zāles pārbaude";
            case "player_document": return "Spēlētāja dokuments";
            case "student": return "Skolēna karte";
            case "employee": return "Darbinieka karte";
            case "authentication": return "Autentifikācijas dokuments";
            case "account": return "Bankas konts";
            case "insurance_policy": return "Apdrošināšanas polise";
            case "municipal_residence": return "Pašvaldība · deklarētā dzīvesvieta";
            case "municipal_fee": return "Pašvaldība · maksas atvieglojums";
            case "municipal_student": return "Pašvaldība · skolēna pakalpojums";
            case "admission_ticket": return "Rīgas ZOO biļete";
            case "hotel_stay": return "Viesnīcas rezervācija";
            case "rauna_ticket": return "Raunas tūrisma biļete";
            case "social": return "Sociālā karte";
            case "card_issuance_pid": return "Kartes saņemšana · PID";
            case "fishing": return "Makšķernieka karte";
            // A blank or null fallback becomes "Dokuments".
            default: return fallback == null || fallback.trim().isEmpty() ? "Dokuments" : fallback;
        }
    }

    static String technicalName(String id) {
        // Several ids share one type name; for example, pid, municipal_residence and
        // card_issuance_pid all give eu.europa.ec.eudi.pid.1. An unlisted id is returned as its
        // own name.
        switch (id) {
            case "pid": case "municipal_residence": return "eu.europa.ec.eudi.pid.1";
            case "mdl": return "org.iso.18013.5.1.mDL";
            case "vehicle": return "org.iso.7367.1.mVRC";
            case "age": return "eu.europa.ec.av.1";
            case "photo_id": return "org.iso.23220.photoid.1";
            case "diploma": return "eu.europa.ec.eudi.rtu_diploma_mdoc";
            case "ehic": return "urn:eu.europa.ec.eudi:ehic:1";
            case "employee": return "eu.europa.ec.eudi.employee.1";
            case "student": case "municipal_student": return "lv.smiltene.student_card.1";
            case "fishing": return "lv.gov.fishing_card.1";
            case "card_issuance_pid": return "eu.europa.ec.eudi.pid.1";
            case "authentication": return "lv.taltavex.authentication.1";
            case "account": return "eu.europa.ec.eudi.iban";
            case "insurance_policy": return "lv.taltavex.insurance_policy.1";
            case "hotel_stay": return "lv.snp.edim.hotel_stay.1";
            case "admission_ticket": return "lv.snp.edim.admission_ticket.1";
            case "rauna_ticket": return "lv.snp.edim.rauna_staburags_ticket.1";
            case "social": case "municipal_fee": return "lv.gov.social_benefit.1";
            case "gaming_hall": return "lv.gov.player_document.1";
            case "player_document": return "lv.gov.player_document.1";
            default: return id == null ? "" : id;
        }
    }
}
