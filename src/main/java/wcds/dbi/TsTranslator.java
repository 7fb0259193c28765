package wcds.dbi;

import hec.data.tx.DataSetTx;
import hec.data.tx.DescriptionTx;
import hec.data.tx.QualityTx;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.Dss;

/**
 * Translates DSS records into time series. A translation file holds "dssPath=tsId" lines;
 * blank lines and lines starting with '#' or "//" are skipped.
 */
public class TsTranslator
{
    private static final Map<String, Map<String, String>> _lists = new HashMap<String, Map<String, String>>();

    /** The translation table of a file (dssPath to tsId), read once. */
    public static synchronized Map<String, String> getListProperties(String transFilePath)
    {
        Map<String, String> list = _lists.get(transFilePath);
        if (list != null)
        {
            return list;
        }
        list = new HashMap<String, String>();
        try (BufferedReader in = new BufferedReader(new FileReader(transFilePath)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#") && !line.startsWith("//"))
                {
                    list.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
                }
            }
        }
        catch (IOException e)
        {
            System.out.println("TsTranslator: cannot read translation file " + transFilePath + "  " + e);
        }
        _lists.put(transFilePath, list);
        return list;
    }

    /** The DSS record dssPath of the DSS file as a time series named by the translation file. */
    public static DataSetTx dssToTs(String transFilePath, String dssFilePath, String dssPath) throws Exception
    {
        String tsId = getListProperties(transFilePath).get(dssPath.trim().toUpperCase());
        if (tsId == null)
        {
            throw new IllegalArgumentException("No translation for " + dssPath);
        }
        Dss.Record record = Dss.read(dssFilePath, dssPath);
        if (record == null)
        {
            throw new IllegalArgumentException("No record " + dssPath + " in " + dssFilePath);
        }
        DescriptionTx desc = new DescriptionTx(tsId);
        return new DataSetTx(desc, record.times, record.values, desc.getParameter().getUnits(), (QualityTx) null);
    }
}
