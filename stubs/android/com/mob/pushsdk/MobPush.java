// Stand-in for Mob's push service (not served by any registry): no alias or tags are ever set here.
package com.mob.pushsdk;

public class MobPush {
    public static void deleteAlias() {
    }

    public static void cleanTags() {
    }
}
