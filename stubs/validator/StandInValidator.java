/*
 * Stand-in for the KoSIT validator's standalone jar (validator-1.6.2-standalone.jar), built by
 * stubs/ReleaseServer.java. It is not the real validator and does not check the XRechnung rules:
 * it takes the arguments KositValidator passes (-s scenarios, -r report folder, -h input), parses
 * the input XML, writes <input name>-report.xml into the report folder and exits 0 for a
 * well-formed CrossIndustryInvoice, non-zero with the reason otherwise.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class StandInValidator {
    public static void main(String[] args) throws Exception {
        Path scenarios = null, reportDir = null, input = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-s" -> scenarios = Path.of(args[i + 1]);
                case "-r" -> reportDir = Path.of(args[i + 1]);
                case "-h" -> input = Path.of(args[i + 1]);
                default -> fail("Unknown argument " + args[i]);
            }
        }
        if (scenarios == null || !Files.isRegularFile(scenarios)) fail("Scenarios file missing (-s).");
        if (reportDir == null || input == null) fail("Usage: -s scenarios.xml -r reportDir -h input.xml");
        String name = input.getFileName().toString().replaceFirst("\\.xml$", "");
        String verdict;
        boolean accepted;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(input.toFile()).getDocumentElement();
            accepted = "CrossIndustryInvoice".equals(root.getLocalName());
            verdict = accepted ? "Well-formed CrossIndustryInvoice." : "Root element is " + root.getLocalName() + ", not CrossIndustryInvoice.";
        } catch (Exception ex) {
            accepted = false;
            verdict = "Not well-formed XML: " + ex.getMessage();
        }
        Files.createDirectories(reportDir);
        Files.writeString(reportDir.resolve(name + "-report.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report valid=\"" + accepted + "\" input=\""
                        + input.getFileName() + "\">" + verdict.replace("&", "&amp;").replace("<", "&lt;") + "</report>\n");
        System.out.println((accepted ? "Acceptable: " : "Rejected: ") + input.getFileName() + " - " + verdict);
        System.exit(accepted ? 0 : 1);
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
