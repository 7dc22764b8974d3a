/*
 * Lists the user-selectable locales from the server's locale settings as plain rows. On a tap it
 * stores that locale, applies it to the current context and closes the host activity.
 */
package epic.mychart.android.library.locales;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * The language picker: the languages the user's organization offers; picking one applies it.
 */
public class LocaleHelper extends Fragment {

    public static Fragment newInstance(UserContext userContext) {
        return new LocaleHelper();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LocaleSettings settings = LocaleUtil.getServerLocaleSettings();
        // Without server settings the list is empty, so nothing can be picked.
        List<PELocale> locales = settings != null ? settings.getUserSelectableLocales() : new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Names are added in the locales' order, so a clicked row's position indexes the same
        // locale below.
        for (PELocale locale : locales) {
            names.add(locale.getDisplayName());
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The locale is stored and applied before finish, so the activity closes only after
            // the change has taken effect.
            LocaleUtil.setLocale(locales.get(position));
            LocaleUtil.applyLocale(requireContext());
            requireActivity().finish();
        });
        return list;
    }
}
