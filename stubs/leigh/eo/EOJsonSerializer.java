// Stand-in for the maker's leigh.eo library, which cannot be had here: serialises an EO through
// Gson.
package leigh.eo;

import com.google.gson.JsonObject;

public class EOJsonSerializer {
    public static JsonObject toJson(EO eo) {
        return eo.values.deepCopy();
    }
}
