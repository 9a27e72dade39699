/*
 * Plain data holder: sortList keeps categories in list order. Each Category keeps its filters as
 * untyped objects, its chosen values as string pairs in filterSelect, and a sort that starts at
 * -1.
 */
package androidx.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The video source's categories; Category is one category (its id, name, order, filters and picked filter values). */
public class SortData {
    public List<Category> sortList = new ArrayList<>();

    public static class Category {
        public String id;
        public String name;
        public int sort = -1;
        public ArrayList<Object> filters = new ArrayList<>();
        public HashMap<String, String> filterSelect = new HashMap<>();
    }
}
