// Stand-in for the maker's platform class com.quaretec.shr.sf.util.EpnyServiceManagerServer: creates, starts and serves the services of the settings (asu.service.*); keeps the thread's user context.
package com.quaretec.shr.sf.util;

import com.quaretec.shr.sf.EpnyEJBServiceStartup;
import com.quaretec.shr.sf.EpnyServiceBean;
import com.quaretec.shr.sf.EpnyServiceConfig;
import com.quaretec.shr.sf.EpnyServiceContext;
import com.quaretec.shr.sf.ServerRef;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.config.ConfigService;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.exceptions.EpiRuntimeException;
import com.quaretec.shr.util.exceptions.EpiSecurityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpnyServiceManagerServer implements EpnyServiceManagerInternal {
    private static final EpnyServiceManagerServer INSTANCE = new EpnyServiceManagerServer();
    private static final String SERVICE = "asu.service.";

    private final Map<String, Object> services = new HashMap<String, Object>();
    private final ThreadLocal<EpnyUserContext> userContext = new ThreadLocal<EpnyUserContext>();

    public static EpnyServiceManagerServer getInstance() { return INSTANCE; }

    /** The service of that name, created, given its context and started on first use. */
    public synchronized Object getLocalService(String name) {
        Object service = services.get(name);
        if (service == null) {
            try {
                service = Class.forName(ConfigService.getInstance().getString(SERVICE + name + ".class"))
                        .getDeclaredConstructor().newInstance();
                if (service instanceof EpnyEJBServiceFactory) {
                    ((EpnyEJBServiceFactory) service).setServiceName(name);
                    service = ((EpnyEJBServiceFactory) service).createEJBService(new ServerRef());
                } else {
                    startService(name, service);
                }
            } catch (Exception e) {
                throw new EpiRuntimeException("EXP_SF_SERVICE_NOT_STARTED", "Service {0} cannot be started", 0L, e,
                        new Object[] {name});
            }
            services.put(name, service);
        }
        return service;
    }

    Object startService(String name, Object service) throws EpiException {
        if (service instanceof EpnyServiceBean) {
            ((EpnyServiceBean) service).setServiceContext(new ServiceContext(name));
            ((EpnyServiceBean) service).init();
        }
        if (service instanceof EpnyEJBServiceStartup)
            ((EpnyEJBServiceStartup) service).startup();
        return service;
    }

    /** The name under which the settings name this service class. */
    String getServiceName(Class serviceClass) {
        ConfigService cfg = ConfigService.getInstance();
        for (String key : cfg.getNames())
            if (key.startsWith(SERVICE) && key.endsWith(".class") && serviceClass.getName().equals(cfg.getString(key)))
                return key.substring(SERVICE.length(), key.length() - ".class".length());
        return serviceClass.getName();
    }

    public void setSecurityHandle(String securityHandle) { userContext.set(new EpnyUserContextImpl(securityHandle, false)); }

    public Object getSecurityHandle() {
        EpnyUserContext ctx = getUserContext();
        return ctx == null ? null : ctx.getSecurityHandle();
    }

    public EpnyUserContext getUserContext() { return userContext.get(); }

    public void setUserContext(EpnyUserContext ctx) { userContext.set(ctx); }

    public void setAnonymousUserContext() { userContext.set(new EpnyUserContextImpl()); }

    public void setSuperUserContext() { userContext.set(new EpnyUserContextImpl(null, true)); }

    public boolean isAnonymousUser(EpnyUserContext ctx) { return getUserName(ctx) == null; }

    public void checkUserAuthentication(EpnyUserContext ctx) throws EpiSecurityException {
        if (ctx == null || ctx.getSecurityHandle() == null || SSOManager.getUserID(ctx.getSecurityHandle().toString()) == null)
            throw new EpiSecurityException("EXP_SF_USER_NOT_AUTHENTICATED", "The calling user is not signed in");
    }

    /** Nothing in this stand-in depends on whether a call comes through the EJB container. */
    public void setIsEJBContainer(boolean isEJBContainer) { }

    /** The signed-in user's login, "superuser" for the super user, null for an anonymous user. */
    private static String getUserName(EpnyUserContext ctx) {
        if (ctx == null) return null;
        if (ctx.getSecurityHandle() != null) return SSOManager.getUserID(ctx.getSecurityHandle().toString());
        return ctx instanceof EpnyUserContextImpl && ((EpnyUserContextImpl) ctx).superUser ? "superuser" : null;
    }

    private class ServiceContext implements EpnyServiceContext {
        private final String name;

        ServiceContext(String name) { this.name = name; }

        public String getAppName() { return System.getProperty("application.name"); }

        public String getUserName() { return EpnyServiceManagerServer.getUserName(getUserContext()); }

        public EpnyUserContext getUserContext() { return userContext.get(); }

        /** The roles of the settings asu.user.<login>.roles (a comma list). */
        public String[] getAllRolesForCurrentUser() {
            String user = getUserName();
            String roles = user == null ? null : ConfigService.getInstance().getString("asu.user." + user + ".roles");
            return roles == null || roles.trim().length() == 0 ? new String[0] : roles.trim().split("\\s*,\\s*");
        }

        public EpnyServiceConfig getConfigHandle() { return new ServiceConfig(SERVICE + name + ".config"); }
    }

    /** Configuration node over the settings <prefix>.<Property>; nested nodes <prefix>.<Nested>[.<n>].<Property>. */
    private static class ServiceConfig implements EpnyServiceConfig {
        private final String prefix;

        ServiceConfig(String prefix) { this.prefix = prefix; }

        public boolean getBooleanProperty(String name) {
            String value = getStringProperty(name);
            return value == null || Boolean.valueOf(value.trim()).booleanValue();
        }

        public String getStringProperty(String name) { return ConfigService.getInstance().getString(prefix + "." + name); }

        public Object getNestedConfig(String name) {
            return exists(prefix + "." + name) ? new ServiceConfig(prefix + "." + name) : null;
        }

        public EpnyServiceConfig[] getNestedConfigs(String name) {
            List<EpnyServiceConfig> configs = new ArrayList<EpnyServiceConfig>();
            for (int n = 1; exists(prefix + "." + name + "." + n); n++)
                configs.add(new ServiceConfig(prefix + "." + name + "." + n));
            return configs.toArray(new EpnyServiceConfig[configs.size()]);
        }

        private static boolean exists(String nodePrefix) {
            for (String key : ConfigService.getInstance().getNames())
                if (key.startsWith(nodePrefix + ".")) return true;
            return false;
        }
    }
}
