// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.mapper;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

public class XMLMapper {

    // reads one JAXB document of the given class
    public static Object fromXMLStream(InputStream stream, Class<?> type) throws XMLStreamException {
        try {
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(stream), type).getValue();
        } catch (JAXBException ex) {
            throw new XMLStreamException("Unreadable " + type.getSimpleName() + " document", ex);
        }
    }
}
