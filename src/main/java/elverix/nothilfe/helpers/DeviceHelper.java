/*
 * Device helpers for building a call intent, finding an identifier for the device, and resolving a
 * host name to an IP string. getImeiNr always takes the number stored in LicenseInformation.
 * getImeiNrTest first tries the telephony IMEIs gathered by getImeiNummern and falls back to the
 * license number when none is usable. getIpAddressFromDns returns an IPv4 address as dotted text
 * via ipAddressToString, and an IPv6 address in brackets.
 */
package elverix.nothilfe.helpers;

import elverix.nothilfe.configuration.LicenseInformation;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.net.Inet6Address;
import java.net.InetAddress;

public class DeviceHelper
{
    /**
     * Only builds the intent, which the caller must start. ACTION_CALL dials right away, and
     * "0123" becomes the URI tel:0123.
     */
    public static Intent PhoneCall(String _phoneNumber)
    {
        final String phoneNumber = "tel:" + _phoneNumber;

        Intent intent = null;

        try
        {
            intent = new Intent(Intent.ACTION_CALL);

            // NEW_TASK lets the intent be started from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try
            {
                // Setting a package limits which app may handle the intent to that package.
                intent.setPackage("com.android.server.telecom");
            }
            catch (Exception exception)
            {
                intent.setPackage("com.android.phone");
            }

            intent.setData(Uri.parse(phoneNumber));
        }
        catch (ActivityNotFoundException ex)
        {
            Log.e("StartPhoneCall", "Error: " + ex.getMessage());
        }

        return intent;
    }

    public static String getImeiNr(Context context)
    {
        return getUniqueId(context);
    }

    /**
     * Entries shorter than 2 characters are skipped, so "a,123456" returns "123456". A null or
     * empty list, or one with no entry long enough, falls back to the license number, which may
     * itself be null.
     */
    public static String getImeiNrTest(Context context)
    {
        String imeis = getImeiNummern(context);
        if (imeis == null)
            return getUniqueId(context);

        if (imeis.length() == 0)
            return getUniqueId(context);

        String[] numbers = imeis.split(",");
        if (numbers == null)
            return getUniqueId(context);

        for (int i = 0; i < numbers.length; i++)
        {
            if (numbers[i] != null)
            {
                if (numbers[i].length() >= 2)
                    return numbers[i];
            }
        }

        return getUniqueId(context);
    }

    private static String getUniqueId(Context context)
    {
        String nr = null;
        try
        {
            // Any failure while reading the license leaves nr null, so callers can receive null.
            LicenseInformation licenseInformation = LicenseInformation.getInstance(context);
            nr = licenseInformation.getImeiNr();
        }
        catch (Exception exception)
        {
        }

        return nr;
    }

    // Collects device id and SIM slot IMEIs as a comma separated list
    private static String getImeiNummern(Context context)
    {
        String nr = null;
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the method returns null at once, and getImeiNrTest treats
            // that like an empty list.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                return  null;
            }
            nr = telephonyManager.getDeviceId();
        }
        catch (Exception exception)
        {
        }

        // From here on nr is not null, so equals and contains below can be called on it.
        if (nr == null)
            nr = "";

        try
        {
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
            try
            {
                String imeiSIM1 = telephonyInfo.getImeiSIM1();
                // A SIM IMEI is added only when its slot reports ready. contains is a substring
                // test, so a value already inside the list, even as part of a longer one, is not
                // added again. Example: "A" plus SIM1 "B" gives "A,B".
                if (telephonyInfo.isSIM1Ready() == true && imeiSIM1 != null)
                {
                    if (nr.equals(""))
                        nr = imeiSIM1;
                    else
                    if (!nr.contains(imeiSIM1))
                        nr += "," + imeiSIM1;
                }
            }
            catch (Exception ex)
            {
            }
             {
                // This block has no try of its own, so an exception here goes to the outer catch
                // and nr keeps what was gathered so far.
                String imeiSIM2 = telephonyInfo.getImeiSIM2();
                if (telephonyInfo.isSIM2Ready() == true && imeiSIM2 != null)
                {
                    if (nr.equals(""))
                        nr = imeiSIM2;
                    else
                    if (!nr.contains(imeiSIM2))
                    nr += "," + imeiSIM2;
                }
            }
        }
        catch (Exception ex)
        {
        }

        return nr;
    }

    public static String getIpAddressFromDns(String _dns)
    {
        final String defaultDns = "appl.aidservice.example";

        String ipAdress = "";
        try
        {
            // getByName resolves a name through DNS and accepts a literal address without a
            // lookup.
            InetAddress ip = InetAddress.getByName(_dns);
            // An IPv6 address goes into the URLs in brackets.
            ipAdress = ip instanceof Inet6Address ? "[" + ip.getHostAddress() + "]" : ipAddressToString(ip.getAddress());
        }
        catch (Exception e)
        {
            // If resolution throws, ipAdress stays the empty string, and that string is returned.
            e.printStackTrace();
        }
        if(ipAdress == null)
            ipAdress = defaultDns;

        return ipAdress;
    }

    private static String ipAddressToString(final byte[] _addr)
    {
        StringBuilder addressBuilder = new StringBuilder();
        int len = 4;
        for (byte num : _addr)
        {
            // & 0xFF reads the byte as unsigned, e.g. the byte -64 becomes 192.
            int adding = (num & 0xFF);
            addressBuilder.append(adding);
            // len counts down from 4, so a dot follows each of the first three numbers and none
            // follows the fourth.
            if (--len > 0)
                addressBuilder.append(".");
        }

        return addressBuilder.toString();
    }
}
