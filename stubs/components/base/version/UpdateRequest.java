// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.version;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;

// the request to the update server and its answer, carried as base64 text both ways
@XmlRootElement
public class UpdateRequest {
    public String productId;
    public int productType;
    public String productBrand;
    public String osVersion;
    public String osName;
    public String osArch;
    public String productLine;
    public String productBuildno;
    public String productVersion;
    public String productMainVersion;
    public boolean autoRequest;
    public boolean success;
    public String resultMessage;
    public boolean updateAvailable;
    public String updateFileName;

    public String toBase64() {
        StringWriter xml = new StringWriter();
        JAXB.marshal(this, xml);
        return Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static UpdateRequest fromBase64(String base64) {
        String xml = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        return JAXB.unmarshal(new StringReader(xml), UpdateRequest.class);
    }
}
