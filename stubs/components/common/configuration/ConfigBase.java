// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.common.configuration;

import components.base.mapper.XMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.stream.XMLStreamException;

// a configuration kept as <folder>/<class name>.xml, with its backup beside it as <class name>.xml.bak
public abstract class ConfigBase {

    // the version written in the loaded file
    @XmlElement
    protected int version;

    protected abstract int currentVersion();

    // false when the file is absent
    public boolean load(String folder) throws Exception {
        return read(file(folder));
    }

    public boolean loadBak(String folder) throws Exception {
        return read(backup(folder));
    }

    // toOld writes the file that load reads, toNew its backup
    public void save(String folder, boolean toOld, boolean toNew) throws XMLStreamException, IOException {
        version = currentVersion();
        if (toOld)
            write(file(folder));
        if (toNew)
            write(backup(folder));
    }

    // turns a stored password back into plain text
    public String decodePassword(String stored) {
        return stored == null ? null : new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
    }

    private Path file(String folder) {
        return Paths.get(folder, getClass().getSimpleName() + ".xml");
    }

    private Path backup(String folder) {
        return Paths.get(folder, getClass().getSimpleName() + ".xml.bak");
    }

    private boolean read(Path file) throws Exception {
        if (!Files.exists(file))
            return false;
        Object loaded;
        try (InputStream in = Files.newInputStream(file)) {
            loaded = XMLMapper.fromXMLStream(in, getClass());
        }
        // the document is read into a new object: take over all its fields
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                field.set(this, field.get(loaded));
            }
        }
        return true;
    }

    private void write(Path file) throws XMLStreamException, IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            Marshaller marshaller = JAXBContext.newInstance(getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(this, out);
        } catch (JAXBException ex) {
            throw new XMLStreamException("Can not write " + file, ex);
        }
    }
}
