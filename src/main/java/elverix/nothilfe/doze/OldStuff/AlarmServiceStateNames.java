package elverix.nothilfe.doze.OldStuff;

public enum AlarmServiceStateNames {
    PreAlert, // prealerts
    PostAlert, // postalerts
    PhoneStarter, // Telefonstart
    WaitForSms // nach Sms abwarten
}
