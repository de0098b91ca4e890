/*
 * Describes one allow-or-deny filter entry for network traffic, matching a peer address through a
 * pluggable IpRule and an optional inclusive port range. The configured public fields are filled
 * in first. compile() then resolves names and textual addresses into numeric forms and normalizes
 * the port bounds into transient fields. matches(ip, port) reads only those derived values, so
 * compile must run before any match. The range and subnet rules compare IPv4 addresses as unsigned
 * 32-bit numbers from ip2num, and the allow flag is not read by matches.
 */
package com.caltenia.util;

import com.caltenia.xplatform.JS;
import com.caltenia.xplatform.JS.File;
import com.caltenia.xplatform.XCfg;
import com.caltenia.xplatform.XCfg.Enum;
import com.caltenia.xplatform.XCfg.Restriction;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

@XCfg(labelFunc="get('allow')+': '+get('ipRule')+':'+get('portFrom')+'-'+get('portTo')")
public class TcpipRule
{
    @XCfg(order=1, label="Rule type", restriction=@Restriction(enumeration={
            @Enum(key="true", value="allow/grant"), @Enum(key="false", value="deny/drop")}))
    public Boolean allow = true;
    @XCfg(order=2, label="IP match", refId="com.caltenia.util.TcpipRule$IpRule$Conf")
    public IpRule ipRule = new IpRuleAny();
    @XCfg(order=3, label="Port number", labelHint="Or start of port range.", defaultValue="")
    public Integer portFrom;
    @XCfg(order=4, label="Port range end", defaultValue="", labelHint="If specified, rule" +
            " matches ports between 'Port number' and this.")
    public Integer portTo;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private transient int xPortFrom;
    /**
     * Set only by compile; when xUsePort is false, neither port field was given and every port
     * passes.
     */
    private transient int xPortTo;
    private transient boolean xUsePort;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static abstract class IpRule
    {
        /**
         * Implementations that override compile depend on it having run before this is called.
         */
        public abstract boolean matches(InetAddress ip);

        /**
         * Empty by default, so IpRuleAny needs no preparation.
         */
        public void compile() throws Exception {
        };

        /**
         * Lists the concrete IpRule classes that can be chosen for the ipRule field, keyed by
         * binary class name with '$'.
         */
        @XCfg(xclasses={
                @Enum(key="com.caltenia.util.TcpipRule$IpRuleAny", value="Any IP address"),
                @Enum(key="com.caltenia.util.TcpipRule$IpRuleAddress", value="IP address"),
                @Enum(key="com.caltenia.util.TcpipRule$IpRuleRange", value="IP range"),
                @Enum(key="com.caltenia.util.TcpipRule$IpRuleSubnet", value="IP subnet")})
        public static class Conf
        {
        }
    }

    public static class IpRuleAny extends IpRule
    {
        @Override
        public boolean matches(InetAddress ip)
        {
            return true;
        }

        @Override
        public String toString()
        {
            return "any";
        }
    }

    @XCfg(labelFunc="get('address')")
    public static class IpRuleAddress extends IpRule
    {
        @XCfg(label="IP address or host name")
        public String address;

        private transient InetAddress compiled;

        @Override
        public void compile() throws UnknownHostException
        {
            // A host name is resolved once here, so matching later uses this one address rather
            // than looking the name up again.
            compiled = InetAddress.getByName(address);
        }

        @Override
        public boolean matches(InetAddress addr)
        {
            // InetAddress.equals compares raw address bytes, so a rule given as a host name
            // matches its resolved address; compiled stays null until compile runs.
            return compiled.equals(addr);
        }

        @Override
        public String toString()
        {
            return address;
        }
    }

    @XCfg(labelFunc="get('ipFrom')+'-'+get('ipTo')")
    public static class IpRuleRange extends IpRule
    {
        @XCfg(order=1, label="IP range start", nullAllowed=false) public String ipFrom;
        @XCfg(order=2, label="IP range end", nullAllowed=false) public String ipTo;

        private transient long xFrom;
        private transient long xTo;

        @Override
        public void compile() throws UnknownHostException
        {
            xFrom = ip2num(ipFrom);
            xTo = ip2num(ipTo);
        }

        @Override
        public boolean matches(InetAddress addr)
        {
            // ip2num reads only the first four bytes, so only IPv4 addresses can fall in the
            // range.
            if (!(addr instanceof Inet4Address))
                return false;
            long x = ip2num(addr);
            // Both ends are inclusive, so the start and end addresses themselves match.
            if (x < xFrom || x > xTo)
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            return ipFrom+'-'+ipTo;
        }
    }

    @XCfg(labelFunc="get('address')+'/'+get('subnetMask')")
    public static class IpRuleSubnet extends IpRule
    {
        @XCfg(order=1, label="IP address", nullAllowed=false) public String address;
        @XCfg(order=2, label="Subnet mask", nullAllowed=false) public String subnetMask;

        private transient long xAddr;
        private transient long xMask;

        @Override
        public void compile() throws UnknownHostException
        {
            xMask = ip2num(subnetMask);
            xAddr = ip2num(address) & xMask;
        }

        @Override
        public boolean matches(InetAddress addr)
        {
            if (!(addr instanceof Inet4Address))
                return false;
            if ((TcpipRule.ip2num(addr) & xMask) != xAddr)
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            return address+'/'+subnetMask;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static long ip2num(String ip) throws UnknownHostException
    {
        return ip2num(Inet4Address.getByName(ip));
    }

    public static long ip2num(InetAddress ip)
    {
        byte[] b = ip.getAddress();
        return (((((long)(b[0] & 0xFF)) << 24) | (((long)(b[1] & 0xFF)) << 16)
                | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF)) & 0xFFffFFffL);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void compile() throws Exception
    {
        // The address rule compiles first, so an unresolvable host throws before the port fields
        // are touched.
        ipRule.compile();
        xUsePort = (portFrom != null || portTo != null);
        if (xUsePort) {
            // A single given bound becomes a one-port range: only portTo=80 yields 80..80.
            xPortFrom = (portFrom != null ? portFrom : portTo);
            xPortTo = (portTo != null ? portTo : portFrom);
        }
    }

    public boolean matches(InetAddress ip, int port)
    {
        // The address is checked before the port, and both must pass for a match.
        if (!ipRule.matches(ip))
            return false;
        if (xUsePort && (port < xPortFrom || port > xPortTo))
            return false;
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @JS(files=@File(name="../tomcat/webapps/ims/js/TcpIpRule$IpRuleJS.js"))
    public static class IpRuleJS
    {
        public IpRuleAny ipRuleAny;
        public IpRuleAddress ipRuleAddress;
        public IpRuleRange ipRuleRange;
        public IpRuleSubnet ipRuleSubnet;
    }
}
