// Stand-in for the billing helper's inventory: the products owned. With no billing service it owns
// nothing; only test code may add SKUs to OWNED_BY_TESTS to make a new inventory own them.
package com.tech.buzen.businesschinese.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    public static final List<String> OWNED_BY_TESTS = new ArrayList<>();

    private final List<String> mOwnedSkus = new ArrayList<>(OWNED_BY_TESTS);

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(mOwnedSkus);
    }
}
