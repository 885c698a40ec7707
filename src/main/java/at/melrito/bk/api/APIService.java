/*
 * Provides one shared API client on the generic repository base that posts authorization requests
 * to the "auth" endpoint and hands out new query builders; the instance is created on first
 * request and reused afterwards.
 */
package at.melrito.bk.api;

import android.app.Application;

import at.melrito.bk.beans.Authorization;
import at.melrito.bk.beans.api.AuthorizationRequest;
import at.melrito.bk.beans.api.ServiceException;

public class APIService extends GenericServiceRepositoryImpl {

    private static APIService INSTANCE;

    public APIService(Application application) {
        super(application);
    }

    public static APIService getInstance(Application context) {
        if (INSTANCE==null) {
            INSTANCE = new APIService(context);
        }

        // Runs on every call, so the shared instance holds the Application most recently passed
        // in, not only the one it was built with.
        INSTANCE.context = context;
        return INSTANCE;
    }

    public Authorization auth(AuthorizationRequest authRequest) throws ServiceException {
        return post(Authorization.class, null, "auth", null, authRequest, false);
    }

    public static QueryBuilder newQueryBuilder() {
        return new QueryBuilder();
    }
}
