// Stand-in for the maker's leigh.eo library, which cannot be had here: an EO holds named string
// values in a Gson JsonObject.
package leigh.eo;

import com.google.gson.JsonObject;

public class EO {
    final JsonObject values = new JsonObject();

    public void setValue(String name, String value) {
        values.addProperty(name, value);
    }

    public int size() {
        return values.size();
    }
}
