// Stand-in for AE2's IPartitionList: the keys a partitioned cell or bus is limited to.
package appeng.util.prioritylist;

import appeng.api.stacks.AEKey;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The builder's keys are copied at build into an immutable set, which isListed checks exactly.
 */
public interface IPartitionList {
    boolean isListed(AEKey key);

    boolean isEmpty();

    static Builder builder() {
        return new Builder();
    }

    final class Builder {
        private final Set<AEKey> keys = new LinkedHashSet<>();

        public Builder addAll(Collection<? extends AEKey> keys) {
            this.keys.addAll(keys);
            return this;
        }

        public IPartitionList build() {
            Set<AEKey> listed = Set.copyOf(keys);
            return new IPartitionList() {
                @Override
                public boolean isListed(AEKey key) {
                    return listed.contains(key);
                }

                @Override
                public boolean isEmpty() {
                    return listed.isEmpty();
                }
            };
        }
    }
}
