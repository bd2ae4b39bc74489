/*
 * Stores a subscription type for one user id, which is NONE when no type is given; identity rests
 * on the id alone.
 */
package com.selnolix.securityphone.entity.model;

public class SubscribeVideoModel {
    public static final int NONE = -1;

    private final long uid;
    private int subscribedType;

    public SubscribeVideoModel(long uid) {
        this(uid, NONE);
    }

    public SubscribeVideoModel(long uid, int subscribedType) {
        this.uid = uid;
        this.subscribedType = subscribedType;
    }

    public long getUid() {
        return uid;
    }

    public void setSubscribedType(int subscribedType) {
        this.subscribedType = subscribedType;
    }

    public int getSubscribedType() {
        return subscribedType;
    }

    /**
     * Hashes the id's decimal text, so it agrees with equals and ignores subscribedType; changing
     * the type keeps an entry findable in a hash set.
     */
    @Override
    public int hashCode() {

        return String.valueOf(uid).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubscribeVideoModel)) {
            return false;
        }
        return uid == ((SubscribeVideoModel) o).uid;
    }
}
