// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.query.QueryMode;
import net.luckperms.api.query.QueryOptions;

/** The methods {@link ContextManager} and its {@link ContextSetFactory} serve (through proxies). */
final class ContextManagerImpl {

    private final ContextSetFactory factory = Proxies.of(ContextSetFactory.class, this);

    public ContextSetFactory getContextSetFactory() {
        return factory;
    }

    public QueryOptions.Builder queryOptionsBuilder(QueryMode mode) {
        return new QueryBuilder(mode).proxy;
    }

    public ImmutableContextSet.Builder immutableBuilder() {
        return new ContextSetImpl.Builder();
    }

    public ImmutableContextSet immutableOf(String key, String value) {
        return immutableBuilder().add(key, value).build();
    }

    public ImmutableContextSet immutableEmpty() {
        return ContextSetImpl.EMPTY;
    }

    /** The methods {@link QueryOptions} serves: a mode and a context. */
    record Query(QueryMode mode, ImmutableContextSet context) {
    }

    /** The methods {@link QueryOptions.Builder} serves. */
    static final class QueryBuilder {
        final QueryOptions.Builder proxy = Proxies.of(QueryOptions.Builder.class, this);
        private QueryMode mode;
        private ImmutableContextSet context = ContextSetImpl.EMPTY;

        QueryBuilder(QueryMode mode) {
            this.mode = mode;
        }

        public QueryOptions.Builder mode(QueryMode mode) {
            this.mode = mode;
            return proxy;
        }

        public QueryOptions.Builder context(ContextSet contextSet) {
            context = contextSet.immutableCopy();
            return proxy;
        }

        public QueryOptions build() {
            return Proxies.of(QueryOptions.class, new Query(mode, context));
        }
    }
}
