package com.caltenia.util;

import static com.caltenia.log.Log.Ctrl.L1;
import static com.caltenia.log.Log.Ctrl.L2;

import com.caltenia.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Various utility functions for working with XML.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    private static final ZoneId ZONE_ID_UTC = ZoneId.of("UTC");

    private static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone(ZONE_ID_UTC);

    /**
     * Converts milliseconds since Epoch in UTC to {@link XMLGregorianCalendar} instance
     * with explicit UTC timezone.
     */
    public static XMLGregorianCalendar convertDateTime(Long dateTimeUtc) {
        if (dateTimeUtc == null) {
            return null;
        }
        // Uses an explicit UTC zone, so the XML value carries a Z offset whatever the JVM default
        // zone is.
        final GregorianCalendar calendar = new GregorianCalendar(TIME_ZONE_UTC);
        calendar.setTimeInMillis(dateTimeUtc);

        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException("Unable to create datatype factory instance", e);
        }
    }

    /**
     * Converts {@link XMLGregorianCalendar} instance to milliseconds since Epoch in UTC.
     */
    public static Long convertDateTime(XMLGregorianCalendar dateTime) {
        if (dateTime == null) {
            return null;
        }

        // Converts to a UTC instant, so values with any offset give the same epoch milliseconds.
        return dateTime
                .toGregorianCalendar()
                .toZonedDateTime()
                .withZoneSameInstant(ZONE_ID_UTC)
                .toInstant()
                .toEpochMilli();
    }

    /**
     * Loads xsdResourceName from the context class loader, under xsdLocation when one is given,
     * and wraps every failure in an IllegalArgumentException.
     */
    private static Schema createSchema(Log log, String xsdLocation, String xsdResourceName) {
        String xsdLocationAndSlash = null;
        if (xsdLocation != null) {
            // Ensures exactly one slash between the location and the resource name.
            xsdLocationAndSlash = xsdLocation + (xsdLocation.endsWith("/") ? "" : "/");
        }
        String xsdPath = xsdResourceName;
        if (xsdLocation != null) {
            xsdPath = xsdLocationAndSlash + xsdResourceName;
        }

        try {
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

            String protocolAndXsdLocation = null;
            if (xsdLocation != null) {
                // Protocol has to be 'classpath', the only one allowed for external schema access below.
                protocolAndXsdLocation = new URL("classpath", "", xsdLocationAndSlash).toString();
            }

            // Check path for potentially malicious directory traversal.
            final Path normalizedPath = Paths.get(xsdPath).normalize();

            // Rejects paths that normalization changes, such as those containing "..", so only
            // paths already in normal form are loaded.
            if (!normalizedPath.startsWith(xsdPath)) {
                throw new IllegalArgumentException(String.format(
                        "Invalid path potentially constituting a forbidden directory traversal: '%s'", xsdPath));
            }
            // With a location given, the normalized path must also stay under that location.
            if (xsdLocation != null && !normalizedPath.startsWith(xsdLocation)) {
                throw new IllegalArgumentException(String.format(
                        "Invalid path potentially constituting a forbidden directory traversal: '%s'", xsdPath));
            }

            final InputStream xsdInputStream = classLoader.getResourceAsStream(xsdPath);
            if (xsdInputStream == null) {
                throw new IllegalArgumentException(String.format("XSD-source '%s' not found", xsdPath));
            }

            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            try {
                // An empty value blocks all external DTD access; external schema imports are
                // limited to the classpath protocol.
                schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "classpath");
            } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
                // Parsers without these properties are still used; the failure is only logged.
                log.warningCtrl(L1, "Secure parsing not supported: %s", e.getMessage());
                log.exceptionCtrl(L2, e);
            }

            StreamSource streamSource = new StreamSource(xsdInputStream);
            if (protocolAndXsdLocation != null) {
                streamSource.setSystemId(protocolAndXsdLocation);
            }

            // newSchema is given the stream directly, so the stream stays open after the schema is
            // built.
            return schemaFactory.newSchema(streamSource);

        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to create XML schema", e);
        }
    }

    /**
     * Parses XML-representation to create the target object.
     *
     * @param log                 the logger to use for logging
     * @param text                the source text
     * @param targetClass         target POJO class to create
     * @param xsdLocation         classpath-location of schema files being imported by the root namespace
     *                            to set up resolution of namespace-prefixes, or null if not required.
     * @param xsdResourceName     name of schema to load schema from
     * @param classesToBeBound    set of JAXB-annotated POJOs to be loaded to create unmarshaller
     * @return the target object created
     */
    @SuppressWarnings("unchecked")
    public static <T> T unmarshal(
            Log log,
            String text,
            Class<T> targetClass,
            String xsdLocation,
            String xsdResourceName,
            Class<?>... classesToBeBound) throws JAXBException {
        try (StringReader stringReader = new StringReader(text)) {
            // A new context is built on every call, which costs time for each use.
            JAXBContext jaxbContext = JAXBContext.newInstance(classesToBeBound);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            jaxbUnmarshaller.setSchema(createSchema(log, xsdLocation, xsdResourceName));
            // The unchecked cast is not verified against targetClass; a wrong root type shows up
            // only later, as a ClassCastException in the caller.
            return (T) jaxbUnmarshaller.unmarshal(stringReader);
        }
	}

	/**
	 * Generates XML-representation for the target object.
	 *
     * @param log                 the logger to use for logging
     * @param data                source data
     * @param xsdLocation         classpath-location of schema files being imported by the root namespace
     *                              to set up resolution of namespace-prefixes, or null if not required.
     * @param xsdResourceName     name of schema to load schema from
     * @param classesToBeBound    set of JAXB-annotated POJOs to be loaded to create marshaller
     * @return the marshalled XML representation of the source object
     */
    public static String marshal(
            Log log,
            Object data,
            String xsdLocation,
            String xsdResourceName,
            Class<?>... classesToBeBound) throws JAXBException, IOException  {
        JAXBContext jaxbContext = JAXBContext.newInstance(classesToBeBound);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        jaxbMarshaller.setSchema(createSchema(log, xsdLocation, xsdResourceName));

        try (StringWriter stringWriter = new StringWriter()) {
            jaxbMarshaller.marshal(data, stringWriter);
            return stringWriter.toString();
        }
    }

    /**
     * Converts milliseconds to {@link Duration} instance.
     */
    public static Duration convertDuration(Long duration) {
        if (duration == null) {
            return null;
        }

        try {
            // Only day, hour, minute and second fields are set, never months or years, e.g.
            // 90061000 ms becomes P1DT1H1M1S.
            return DatatypeFactory.newInstance().newDurationDayTime(duration);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException("Unable to create datatype factory instance", e);
        }
    }

    /**
     * Converts {@link Duration} instance to milliseconds.
     */
    public static Long convertDuration(Duration duration) {
        if (duration == null) {
            return null;
        }

        // Parsing fails for durations with year or month fields, which java.time.Duration does not
        // accept.
        return java.time.Duration.parse(duration.toString()).toMillis();
    }
}
