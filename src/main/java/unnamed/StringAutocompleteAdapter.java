/*
 * Serves suggestion strings, supplied from outside through setSuggestions, to an autocomplete
 * field. Its Filter does not narrow by the typed text: any non-null constraint publishes the whole
 * current list. getCount and getItem read that list instead of ArrayAdapter's own storage.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class StringAutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * The same list object is cleared and refilled rather than replaced, so the Filter's reference
     * keeps seeing updates.
     */
    private List<String> suggestions = new ArrayList<>();

    @Nullable
    @Override
    public Object getItem(int position) {
        return getSuggestion(position);
    }

    public StringAutocompleteAdapter(@NonNull Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        try {
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Inflating here hands super.getView a ready row of the custom layout, which it
                // then fills with the item text.
                convertView = inflater.inflate(R.layout.autocomplete_suggestion_item, parent, false);
            }

            if(convertView != null) {
                convertView.findViewById(R.id.popularPlaceText);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return super.getView(position, convertView, parent);
    }

    public void setSuggestions(List<String> newSuggestions) {
        // Replaces the contents in place under the list's monitor; observers are not notified
        // here, since the filter's publishResults does that.
        synchronized(suggestions) {
            suggestions.clear();
            suggestions.addAll(newSuggestions);
        }
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Nullable
    public String getSuggestion(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getCount()-1, unlike the
        // empty-string fallback in PlaceAutocompleteAdapter.
        return suggestions.get(index);
    }

    public String getSuggestionAt(int index) {
        return suggestions.get(index);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                if (constraint != null) {
                    // Assign the data to the FilterResults
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty list or a null constraint gives zero results and invalidates the data;
                // otherwise observers redraw from the current list.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
    }
}
