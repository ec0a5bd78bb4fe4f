/*
 * Keeps an in-memory list of username/password pairs keyed by username and converts it to and from
 * a JSON array whose elements are JSON object strings, not nested objects. add and update both
 * find entries through findByUsername, so add never creates a second entry for a username. load
 * replaces the whole list and bypasses that check.
 */
package brisabex.darc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialList {

    protected List<Credentials> items;

    public CredentialList()
    {
        this.items = new ArrayList<>();
    }

    /**
     * A duplicate username is silently ignored and the first entry stays in place. The list itself
     * is returned so calls can be chained.
     */
    public CredentialList add(Credentials newItem)
    {
        Credentials item = findByUsername(newItem.username);
        if (item == null) {
            this.items.add(newItem);
        }
        return this;
    }

    /**
     * Load from a JSON message.
     */
    public CredentialList load(String json) throws JSONException
    {
        // The list is cleared before parsing, so a parse failure partway through leaves only the
        // entries read so far.
        this.items.clear();

        JSONArray lista = new JSONArray(json);
        for (int i = 0; i < lista.length(); i++) {
            // Each array element must be a string holding a JSON object, as toJson writes it. Any
            // other element type makes this cast throw ClassCastException.
            String sOne = (String)lista.get(i);
            Credentials credentials = new Credentials();
            credentials.parseJson(sOne);
            // Entries are appended directly rather than through add, so duplicate usernames in the
            // input are all kept.
            this.items.add(credentials);
        }
        return this;
    }


    /**
     * Finds a credential using username as key.
     */
    public Credentials findByUsername(String username)
    {
        // This is a linear scan in which the first match wins. A null result means no entry has
        // that username.
        for (Credentials one : items) {
            if (one.username.equals(username)) {
                return one;
            }
        }
        return null;
    }


    /**
     * To a json list.
     */
    public String toJson() throws JSONException
    {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < this.items.size(); i++) {
            // Each entry is stored as its own JSON string, giving output such as
            // ["{\"username\":\"a\",\"password\":\"b\"}"], which load reads back.
            jsonArray.put(i, this.items.get(i).toJson());
        }

        return jsonArray.toString();
    }

    /* Update credentials info */
    public CredentialList update(Credentials newCredentials)
    {
        // Only the password of an existing entry changes. An unknown username is neither added nor
        // reported.
        Credentials existing = findByUsername(newCredentials.username);
        if (existing != null) {
            existing.password = newCredentials.password;
        }
        return this;
    }

    public static class Credentials {
        public String username;
        public String password;

        public Credentials()
        {
        }

        public Credentials(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        public Credentials parseJson(String jsonMessage) throws JSONException
        {
            JSONObject json = new JSONObject(jsonMessage);
            // getString throws JSONException when either key is missing.
            this.username = json.getString("username");
            this.password = json.getString("password");
            return this;
        }

        public String toJson() throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("username", this.username);
            json.put("password", this.password);
            return json.toString();
        }
    };

};
