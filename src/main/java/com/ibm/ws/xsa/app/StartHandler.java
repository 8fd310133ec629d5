/*
 * Runs the one-time startup steps: it makes sure a default admin exists, loads the catalog
 * servers, and registers listeners on appliance config keys. Each listener is primed with the
 * current value right after it is registered, so the copied settings match at startup. Registering
 * before priming means a change made between the two steps is not missed. The method then starts
 * the thread dumper thread and resumes a task left under /storage/task/inprogress.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.common.XSAThreadDumper;
import com.ibm.ws.xsa.common.listener.LogLevelConfigListener;
import com.ibm.ws.xsa.config.notification.Factory;
import com.ibm.ws.xsa.config.notification.Listener;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class StartHandler {
    private static final String CLASS_NAME = StartHandler.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
  
    public void onStartDaemon(){
        final String methodName = "onStartDaemon";

        // The default Everyone group and admin are made once, when the user store has no admin yet.
        try {
            if (com.ibm.websphere.users.Users.getUser(1) == null) {
                com.ibm.websphere.users.Groups.createEveryoneGroup();
                com.ibm.websphere.users.Users.createAdmin();
            }
        } catch (Exception e) {
            // A failure here is only logged, and startup goes on to the remaining steps.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not create the default admin.", e);
        }

        // Catalog servers are loaded before the catalog listener is added.
        CatalogUtils.getCatalogServersFromAdmin();

        Factory.addKeyListener("/appliance/catalogServers", CatalogListener.getInstance());

        Listener smtpListener = new SMTPConfigListener();
        Factory.addKeyListener("/appliance/rainmaker/mail/smtp", smtpListener);
        // Calling keyAdded directly copies the value that exists now, because the listener only
        // reacts to later changes.
        smtpListener.keyAdded("/appliance/rainmaker/mail/smtp");

        Listener ldapListener = new LDAPConfigListener();
        Factory.addKeyListener("/appliance/rainmaker/security/enabled", ldapListener);
        ldapListener.keyAdded("/appliance/rainmaker/security/enabled");
        // One LDAP listener instance serves both keys; its _update picks the target path from the
        // key.
        Factory.addKeyListener("/appliance/rainmaker/security/ldap",ldapListener );
        ldapListener.keyAdded("/appliance/rainmaker/security/ldap");

        Listener logLevelListener = new LogLevelConfigListener();
        Factory.addKeyListener("/appliance/logging/levels",logLevelListener);
        logLevelListener.keyAdded("/appliance/logging/levels");
        // The thread dumper waits for the trace level changes that the listener signals.
        Thread threadDumper = new Thread(new XSAThreadDumper(), "XSAThreadDumper");
        // Marked as a daemon thread so it does not keep the JVM running at shutdown.
        threadDumper.setDaemon(true);
        threadDumper.start();
       
        AdminResetListener arl = new AdminResetListener();
        Factory.addKeyListener("/appliance/allowAdminReset", arl);
        // This listener and the appliance user listener are primed through validateCurrentSetting
        // instead of keyAdded.
        arl.validateCurrentSetting("/appliance/allowAdminReset");

        Listener regListener = new SelfRegistrationListener();
        Factory.addKeyListener("/appliance/rainmaker/allowRegistration",regListener);
        regListener.keyAdded("/appliance/rainmaker/allowRegistration");
        
        ApplianceUserListener aul = new ApplianceUserListener();
        Factory.addKeyListener("/appliance/applianceUser",aul);
        aul.validateCurrentSetting("/appliance/applianceUser");

        // Registered with the extra false argument and not primed afterwards.
        Factory.addKeyListener("/appliance/active",new ActiveListener(),false);
        
        Object taskObject = GlobalContext.zget("/storage/task/inprogress");
        if(taskObject!=null){
            if(logger.isLoggable(Level.INFO)){
                LogHelper.log(logger, Level.INFO,CLASS_NAME,methodName,"Found an in progess task");
            }
            // The task is deleted before it runs, so a task that fails is not run again on the
            // next start. A stored object that is not Runnable is just discarded.
            GlobalContext.zdelete("/storage/task/inprogress");
            if(taskObject instanceof Runnable){
                if(logger.isLoggable(Level.INFO)){
                    LogHelper.log(logger, Level.INFO,CLASS_NAME,methodName,"Running in progess task");
                }
                ((Runnable)taskObject).run();
            }
        }
    }
}
