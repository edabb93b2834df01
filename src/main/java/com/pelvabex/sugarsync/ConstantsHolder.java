/*
 * Class with a private constructor and no members, so other code cannot create instances of it.
 */
package com.pelvabex.sugarsync;

public final class ConstantsHolder {

    private ConstantsHolder() {

    }

}
