package elverix.nothilfe.services;

import elverix.nothilfe.doze.OldStuff.ServiceBase;

/**
 * The BLE service that NothilfeApplication.startBle starts.
 */
public class ServiceBLE extends ServiceBase {
}
