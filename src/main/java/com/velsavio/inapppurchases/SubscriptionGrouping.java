/*
 * Holds subscription product ids in ordered groups and answers which group holds a product and
 * where it sits in that group. Group indexes follow the order of addGroup calls, and positions
 * follow the order of each id array.
 */
package com.velsavio.inapppurchases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionGrouping
{
    private List<List<String>> _subscriptionGroups;

    public SubscriptionGrouping()
    {
        _subscriptionGroups = new ArrayList<>();
    }

    public void addGroup(String[] productIds)
    {
        List<String> productIdsList = new ArrayList<>();
        // The array is copied, so later changes to the caller's array do not affect the stored
        // group.
        Collections.addAll(productIdsList, productIds);

        _subscriptionGroups.add(productIdsList);
    }

    public int getIndexInGroupForSubscriptionProductId(String productId, int groupIndex)
    {
        // Returns -1 if the id is not in that group. A groupIndex outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return _subscriptionGroups.get(groupIndex).indexOf(productId);
    }

    public int getSubscriptionGroupIndexForProductId(String productId)
    {
        // The first matching group wins, so an id added to groups 0 and 2 reports 0; an id in no
        // group reports -1.
        for (int i = 0; i < _subscriptionGroups.size(); ++i)
        {
            if (_subscriptionGroups.get(i).contains(productId))
            {
                return i;
            }
        }

        return -1;
    }
}
