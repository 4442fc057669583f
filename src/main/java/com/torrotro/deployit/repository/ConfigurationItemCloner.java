/*
 * Copies a configuration item into a new instance of the same type and id, setting one property at
 * a time by its descriptor's kind. Scalar values and single referenced items are shared as they
 * are. Each collection gets a new container holding the same elements, so later adds or removes on
 * the copy don't reach the original. String view collections are rebuilt around a copy of their
 * wrapped StringValue entries, which keeps the view type in the copy.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationItemCloner {

    public static <T extends ConfigurationItem> T cloneShallow(T configurationItem) {
        final Descriptor descriptor = configurationItem.getType().getDescriptor();
        final T newInstance = (T) descriptor.newInstance(configurationItem.getId());
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            switch (pd.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                case DATE:
                    // The value is assigned, not copied, so a Date ends up as the same object in
                    // both items.
                    pd.set(newInstance, pd.get(configurationItem));
                    break;
                case CI:
                    // The referenced item is not cloned, so both copies point to the same child
                    // item.
                    pd.set(newInstance, pd.get(configurationItem));
                    break;
                case SET_OF_STRING:
                    Set<String> set = (Set<String>) pd.get(configurationItem);
                    // Copying the wrapped StringValue entries, rather than the strings the view
                    // exposes, keeps each entry in its StringValue form in the copy.
                    if (set instanceof SetOfStringView) {
                        Set<StringValue> wrapped = ((SetOfStringView) set).getWrapped();
                        pd.set(newInstance, new SetOfStringView(new HashSet<StringValue>(wrapped)));
                    } else {
                        // A null property value fails here with a NullPointerException from the
                        // HashSet copy constructor.
                        pd.set(newInstance, new HashSet<String>(set));
                    }
                    break;
                case SET_OF_CI:
                    pd.set(newInstance, new HashSet<ConfigurationItem>((Set) pd.get(configurationItem)));
                    break;
                case LIST_OF_STRING:
                    List<String> list = (List<String>) pd.get(configurationItem);
                    if (list instanceof ListOfStringView) {
                        List<StringValue> wrapped = ((ListOfStringView) list).getWrapped();
                        pd.set(newInstance, new ListOfStringView(new ArrayList<StringValue>(wrapped)));
                    } else {
                        pd.set(newInstance, new ArrayList<String>(list));
                    }
                    break;
                case LIST_OF_CI:
                    pd.set(newInstance, new ArrayList<>((List) pd.get(configurationItem)));
                    break;
                case MAP_STRING_STRING:
                    Map<String, String> map = (Map<String, String>) pd.get(configurationItem);
                    if (map instanceof MapStringStringView) {
                        Map<String, StringValue> wrapped = ((MapStringStringView) map).getWrapped();
                        pd.set(newInstance, new MapStringStringView(new HashMap<String, StringValue>(wrapped)));
                    } else {
                        pd.set(newInstance, new HashMap<String, String>(map));
                    }
                    break;
                // Any kind not listed above stops the clone with an exception.
                default:
                    throw new IllegalStateException("Unsupported type: " + pd.getKind());
            }

        }
        return newInstance;
    }

}
