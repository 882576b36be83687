/*
 * Seeds a PAISES table with a fixed list of countries when it holds none. seedIfEmpty first runs a
 * one-row query through hasCountries and, only when that reports nothing, calls insertCountries.
 * insertCountries prepares one parameterized INSERT and hands it to insertAllCountries, which
 * feeds each country through insertCountry to bind the three values and execute at once. All work
 * happens on the caller's Connection, which this class never opens, commits or closes, so
 * transaction boundaries and connection cleanup stay with the caller. The class keeps no state of
 * its own, and every method is static.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds only static methods and no fields. The country list lives as literal calls inside
 * insertAllCountries, so adding or changing a country means editing that method.
 */
public class CountryDataLoader {
    /**
     * Entry point for seeding. It makes the insert conditional, so running it against a table that
     * is already populated adds nothing. The check and the inserts run as separate statements on
     * the same connection, and any atomicity between them comes from how the caller set up that
     * connection's transaction.
     */
    public static void seedIfEmpty(Connection connection) throws SQLException {
        // Example: if hasCountries reads 0, it returns false and all 249 rows are inserted. Any
        // positive value returns true and nothing is inserted, so a table holding only some of the
        // rows is never topped up here.
        if (!hasCountries(connection)) insertCountries(connection);
    }

    /**
     * Reads one integer from the first column of the first row the query returns and treats any
     * value above zero as meaning the table is populated. The result of next() is not checked, so
     * if no row came back, getInt would run with no current row and the driver would raise an
     * SQLException rather than return false.
     */
    private static boolean hasCountries(Connection connection) throws SQLException {
        // try-with-resources closes the Statement on every exit path, including an exception from
        // the query. Closing a JDBC Statement also closes its current ResultSet, so the ResultSet
        // below needs no try of its own.
        try (Statement statement = connection.createStatement()) {
            // A fetch size of 1 is only a hint to the driver about how many rows to pull per round
            // trip; it does not limit the result.
            statement.setFetchSize(1);
            // The text is sent as-is with no parameters. The result is read by column position,
            // not by name, so only the first selected column matters and it must be readable as an
            // int.
            ResultSet resultSet = statement.executeQuery("SELECT COUNT FROM PAISES");
            // A ResultSet starts positioned before the first row, so getInt cannot read anything
            // until this call moves the cursor onto it.
            resultSet.next();
            // JDBC column indexes start at 1. Example: a value of 249 gives true and 0 gives
            // false. A SQL NULL reads as 0 through getInt, so it also gives false.
            return resultSet.getInt(1) > 0;
        }
    }

    /**
     * Public and unconditional: unlike seedIfEmpty it checks nothing first, so a call on a table
     * that already holds the countries issues all 249 inserts again, and the outcome then rests on
     * the table's own constraints. Rows are sent one by one as each executes. If one insert fails
     * part-way, the earlier rows have already been sent, and whether they persist depends on the
     * connection's auto-commit or transaction state.
     */
    public static void insertCountries(Connection connection) throws SQLException {
        // One statement is prepared and reused for every row instead of building SQL per country.
        // Its column list fixes the parameter order as code, three-letter code, name, which
        // insertCountry must follow.
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO PAISES (CODIGO,ALFA3,NOMBRE) VALUES (?,?,?)")) {
            // The enclosing try closes the statement even when an insert throws, but the exception
            // still propagates to the caller unchanged.
            insertAllCountries(preparedStatement);
        }
    }

    /**
     * Runs 249 inserts in alphabetical order of the two-letter code, with one executeUpdate each
     * and no batching. The order matters only for which rows are already written if one fails.
     * Each entry is a two-letter code, the matching three-letter code and a Spanish display name,
     * laid out like ISO 3166-1 alpha-2 and alpha-3 codes. Names keep accented characters such as á
     * and ñ, so the column and connection must handle them. Values are bound as parameters, so
     * brackets, commas and slashes in names go in unchanged.
     */
    private static void insertAllCountries(PreparedStatement preparedStatement) throws SQLException {
        insertCountry(preparedStatement, "AD", "AND", "Andorra");
        insertCountry(preparedStatement, "AE", "ARE", "Emiratos Árabes Unidos (los)");
        insertCountry(preparedStatement, "AF", "AFG", "Afganistán");
        insertCountry(preparedStatement, "AG", "ATG", "Antigua y Barbuda");
        insertCountry(preparedStatement, "AI", "AIA", "Anguila");
        insertCountry(preparedStatement, "AL", "ALB", "Albania");
        insertCountry(preparedStatement, "AM", "ARM", "Armenia");
        insertCountry(preparedStatement, "AO", "AGO", "Angola");
        insertCountry(preparedStatement, "AQ", "ATA", "Antártida");
        insertCountry(preparedStatement, "AR", "ARG", "Argentina");
        insertCountry(preparedStatement, "AS", "ASM", "Samoa Americana");
        insertCountry(preparedStatement, "AT", "AUT", "Austria");
        insertCountry(preparedStatement, "AU", "AUS", "Australia");
        insertCountry(preparedStatement, "AW", "ABW", "Aruba");
        insertCountry(preparedStatement, "AX", "ALA", "Åland, Islas");
        insertCountry(preparedStatement, "AZ", "AZE", "Azerbaiyán");
        insertCountry(preparedStatement, "BA", "BIH", "Bosnia y Herzegovina");
        insertCountry(preparedStatement, "BB", "BRB", "Barbados");
        insertCountry(preparedStatement, "BD", "BGD", "Bangladés");
        insertCountry(preparedStatement, "BE", "BEL", "Bélgica");
        insertCountry(preparedStatement, "BF", "BFA", "Burkina Faso");
        insertCountry(preparedStatement, "BG", "BGR", "Bulgaria");
        insertCountry(preparedStatement, "BH", "BHR", "Baréin");
        insertCountry(preparedStatement, "BI", "BDI", "Burundi");
        insertCountry(preparedStatement, "BJ", "BEN", "Benín");
        insertCountry(preparedStatement, "BL", "BLM", "Saint Barthélemy");
        insertCountry(preparedStatement, "BM", "BMU", "Bermudas");
        insertCountry(preparedStatement, "BN", "BRN", "Brunéi Darussalam");
        insertCountry(preparedStatement, "BO", "BOL", "Bolivia (Estado Plurinacional de)");
        insertCountry(preparedStatement, "BQ", "BES", "Bonaire, San Eustaquio y Saba");
        insertCountry(preparedStatement, "BR", "BRA", "Brasil");
        insertCountry(preparedStatement, "BS", "BHS", "Bahamas (las)");
        insertCountry(preparedStatement, "BT", "BTN", "Bhután");
        insertCountry(preparedStatement, "BV", "BVT", "Bouvet, Isla");
        insertCountry(preparedStatement, "BW", "BWA", "Botsuana");
        insertCountry(preparedStatement, "BY", "BLR", "Belarús");
        insertCountry(preparedStatement, "BZ", "BLZ", "Belice");
        insertCountry(preparedStatement, "CA", "CAN", "Canadá");
        insertCountry(preparedStatement, "CC", "CCK", "Cocos / Keeling, (las) Islas");
        insertCountry(preparedStatement, "CD", "COD", "Congo (la República Democrática del)");
        insertCountry(preparedStatement, "CF", "CAF", "República Centroafricana (la)");
        insertCountry(preparedStatement, "CG", "COG", "Congo (el)");
        insertCountry(preparedStatement, "CH", "CHE", "Suiza");
        // The apostrophe in this name needs no escaping because the value is bound as a parameter,
        // not spliced into the SQL text.
        insertCountry(preparedStatement, "CI", "CIV", "Côte d'Ivoire");
        insertCountry(preparedStatement, "CK", "COK", "Cook, (las) Islas");
        insertCountry(preparedStatement, "CL", "CHL", "Chile");
        insertCountry(preparedStatement, "CM", "CMR", "Camerún");
        insertCountry(preparedStatement, "CN", "CHN", "China");
        insertCountry(preparedStatement, "CO", "COL", "Colombia");
        insertCountry(preparedStatement, "CR", "CRI", "Costa Rica");
        insertCountry(preparedStatement, "CU", "CUB", "Cuba");
        insertCountry(preparedStatement, "CV", "CPV", "Cabo Verde");
        insertCountry(preparedStatement, "CW", "CUW", "Curaçao");
        insertCountry(preparedStatement, "CX", "CXR", "Navidad, Isla de");
        insertCountry(preparedStatement, "CY", "CYP", "Chipre");
        insertCountry(preparedStatement, "CZ", "CZE", "Chequia");
        insertCountry(preparedStatement, "DE", "DEU", "Alemania");
        insertCountry(preparedStatement, "DJ", "DJI", "Yibuti");
        insertCountry(preparedStatement, "DK", "DNK", "Dinamarca");
        insertCountry(preparedStatement, "DM", "DMA", "Dominica");
        insertCountry(preparedStatement, "DO", "DOM", "Dominicana, (la) República");
        insertCountry(preparedStatement, "DZ", "DZA", "Argelia");
        insertCountry(preparedStatement, "EC", "ECU", "Ecuador");
        insertCountry(preparedStatement, "EE", "EST", "Estonia");
        insertCountry(preparedStatement, "EG", "EGY", "Egipto");
        insertCountry(preparedStatement, "EH", "ESH", "Sahara Occidental");
        insertCountry(preparedStatement, "ER", "ERI", "Eritrea");
        insertCountry(preparedStatement, "ES", "ESP", "España");
        insertCountry(preparedStatement, "ET", "ETH", "Etiopía");
        insertCountry(preparedStatement, "FI", "FIN", "Finlandia");
        insertCountry(preparedStatement, "FJ", "FJI", "Fiyi");
        insertCountry(preparedStatement, "FK", "FLK", "Malvinas [Falkland], (las) Islas");
        insertCountry(preparedStatement, "FM", "FSM", "Micronesia (Estados Federados de)");
        insertCountry(preparedStatement, "FO", "FRO", "Feroe, (las) Islas");
        insertCountry(preparedStatement, "FR", "FRA", "Francia");
        insertCountry(preparedStatement, "GA", "GAB", "Gabón");
        insertCountry(preparedStatement, "GB", "GBR", "Reino Unido");
        insertCountry(preparedStatement, "GD", "GRD", "Granada");
        insertCountry(preparedStatement, "GE", "GEO", "Georgia");
        insertCountry(preparedStatement, "GF", "GUF", "Guayana Francesa");
        insertCountry(preparedStatement, "GG", "GGY", "Guernsey");
        insertCountry(preparedStatement, "GH", "GHA", "Ghana");
        insertCountry(preparedStatement, "GI", "GIB", "Gibraltar");
        insertCountry(preparedStatement, "GL", "GRL", "Groenlandia");
        insertCountry(preparedStatement, "GM", "GMB", "Gambia (la)");
        insertCountry(preparedStatement, "GN", "GIN", "Guinea");
        insertCountry(preparedStatement, "GP", "GLP", "Guadeloupe");
        insertCountry(preparedStatement, "GQ", "GNQ", "Guinea Ecuatorial");
        insertCountry(preparedStatement, "GR", "GRC", "Grecia");
        insertCountry(preparedStatement, "GS", "SGS", "Georgia del Sur");
        insertCountry(preparedStatement, "GT", "GTM", "Guatemala");
        insertCountry(preparedStatement, "GU", "GUM", "Guam");
        insertCountry(preparedStatement, "GW", "GNB", "Guinea Bissau");
        insertCountry(preparedStatement, "GY", "GUY", "Guyana");
        insertCountry(preparedStatement, "HK", "HKG", "Hong Kong");
        insertCountry(preparedStatement, "HM", "HMD", "Heard (Isla) e Islas McDonald");
        insertCountry(preparedStatement, "HN", "HND", "Honduras");
        insertCountry(preparedStatement, "HR", "HRV", "Croacia");
        insertCountry(preparedStatement, "HT", "HTI", "Haití");
        insertCountry(preparedStatement, "HU", "HUN", "Hungría");
        insertCountry(preparedStatement, "ID", "IDN", "Indonesia");
        insertCountry(preparedStatement, "IE", "IRL", "Irlanda");
        insertCountry(preparedStatement, "IL", "ISR", "Israel");
        insertCountry(preparedStatement, "IM", "IMN", "Isla de Man");
        insertCountry(preparedStatement, "IN", "IND", "India");
        insertCountry(preparedStatement, "IO", "IOT", "Territorio Británico del Océano Índico");
        insertCountry(preparedStatement, "IQ", "IRQ", "Irak");
        insertCountry(preparedStatement, "IR", "IRN", "Irán (República Islámica de)");
        insertCountry(preparedStatement, "IS", "ISL", "Islandia");
        insertCountry(preparedStatement, "IT", "ITA", "Italia");
        insertCountry(preparedStatement, "JE", "JEY", "Jersey");
        insertCountry(preparedStatement, "JM", "JAM", "Jamaica");
        insertCountry(preparedStatement, "JO", "JOR", "Jordania");
        insertCountry(preparedStatement, "JP", "JPN", "Japón");
        insertCountry(preparedStatement, "KE", "KEN", "Kenia");
        insertCountry(preparedStatement, "KG", "KGZ", "Kirguistán");
        insertCountry(preparedStatement, "KH", "KHM", "Camboya");
        insertCountry(preparedStatement, "KI", "KIR", "Kiribati");
        insertCountry(preparedStatement, "KM", "COM", "Comoras (las)");
        insertCountry(preparedStatement, "KN", "KNA", "San Cristóbal y Nieves");
        insertCountry(preparedStatement, "KP", "PRK", "Corea del Norte");
        insertCountry(preparedStatement, "KR", "KOR", "Corea del Sur");
        insertCountry(preparedStatement, "KW", "KWT", "Kuwait");
        insertCountry(preparedStatement, "KY", "CYM", "Caimán, (las) Islas");
        insertCountry(preparedStatement, "KZ", "KAZ", "Kazajistán");
        insertCountry(preparedStatement, "LA", "LAO", "Lao, (la) República Democrática Popular");
        insertCountry(preparedStatement, "LB", "LBN", "Líbano");
        insertCountry(preparedStatement, "LC", "LCA", "Santa Lucía");
        insertCountry(preparedStatement, "LI", "LIE", "Liechtenstein");
        insertCountry(preparedStatement, "LK", "LKA", "Sri Lanka");
        insertCountry(preparedStatement, "LR", "LBR", "Liberia");
        insertCountry(preparedStatement, "LS", "LSO", "Lesoto");
        insertCountry(preparedStatement, "LT", "LTU", "Lituania");
        insertCountry(preparedStatement, "LU", "LUX", "Luxemburgo");
        insertCountry(preparedStatement, "LV", "LVA", "Letonia");
        insertCountry(preparedStatement, "LY", "LBY", "Libia");
        insertCountry(preparedStatement, "MA", "MAR", "Marruecos");
        insertCountry(preparedStatement, "MC", "MCO", "Mónaco");
        insertCountry(preparedStatement, "MD", "MDA", "Moldavia (la República de)");
        insertCountry(preparedStatement, "ME", "MNE", "Montenegro");
        insertCountry(preparedStatement, "MF", "MAF", "Saint Martin (parte francesa)");
        insertCountry(preparedStatement, "MG", "MDG", "Madagascar");
        insertCountry(preparedStatement, "MH", "MHL", "Marshall, (las) Islas");
        insertCountry(preparedStatement, "MK", "MKD", "Macedonia del Norte");
        insertCountry(preparedStatement, "ML", "MLI", "Malí");
        insertCountry(preparedStatement, "MM", "MMR", "Myanmar");
        insertCountry(preparedStatement, "MN", "MNG", "Mongolia");
        insertCountry(preparedStatement, "MO", "MAC", "Macao");
        insertCountry(preparedStatement, "MP", "MNP", "Marianas del Norte, (las) Islas");
        insertCountry(preparedStatement, "MQ", "MTQ", "Martinique");
        insertCountry(preparedStatement, "MR", "MRT", "Mauritania");
        insertCountry(preparedStatement, "MS", "MSR", "Montserrat");
        insertCountry(preparedStatement, "MT", "MLT", "Malta");
        insertCountry(preparedStatement, "MU", "MUS", "Mauricio");
        insertCountry(preparedStatement, "MV", "MDV", "Maldivas");
        insertCountry(preparedStatement, "MW", "MWI", "Malawi");
        insertCountry(preparedStatement, "MX", "MEX", "México");
        insertCountry(preparedStatement, "MY", "MYS", "Malasia");
        insertCountry(preparedStatement, "MZ", "MOZ", "Mozambique");
        insertCountry(preparedStatement, "NA", "NAM", "Namibia");
        insertCountry(preparedStatement, "NC", "NCL", "Nueva Caledonia");
        insertCountry(preparedStatement, "NE", "NER", "Níger (el)");
        insertCountry(preparedStatement, "NF", "NFK", "Norfolk, Isla");
        insertCountry(preparedStatement, "NG", "NGA", "Nigeria");
        insertCountry(preparedStatement, "NI", "NIC", "Nicaragua");
        insertCountry(preparedStatement, "NL", "NLD", "Países Bajos (los)");
        insertCountry(preparedStatement, "NO", "NOR", "Noruega");
        insertCountry(preparedStatement, "NP", "NPL", "Nepal");
        insertCountry(preparedStatement, "NR", "NRU", "Nauru");
        insertCountry(preparedStatement, "NU", "NIU", "Niue");
        insertCountry(preparedStatement, "NZ", "NZL", "Nueva Zelandia");
        insertCountry(preparedStatement, "OM", "OMN", "Omán");
        insertCountry(preparedStatement, "PA", "PAN", "Panamá");
        insertCountry(preparedStatement, "PE", "PER", "Perú");
        insertCountry(preparedStatement, "PF", "PYF", "Polinesia Francesa");
        insertCountry(preparedStatement, "PG", "PNG", "Papúa Nueva Guinea");
        insertCountry(preparedStatement, "PH", "PHL", "Filipinas (las)");
        insertCountry(preparedStatement, "PK", "PAK", "Pakistán");
        insertCountry(preparedStatement, "PL", "POL", "Polonia");
        insertCountry(preparedStatement, "PM", "SPM", "San Pedro y Miquelón");
        insertCountry(preparedStatement, "PN", "PCN", "Pitcairn");
        insertCountry(preparedStatement, "PR", "PRI", "Puerto Rico");
        insertCountry(preparedStatement, "PS", "PSE", "Palestina, Estado de");
        insertCountry(preparedStatement, "PT", "PRT", "Portugal");
        insertCountry(preparedStatement, "PW", "PLW", "Palaos");
        insertCountry(preparedStatement, "PY", "PRY", "Paraguay");
        insertCountry(preparedStatement, "QA", "QAT", "Catar");
        insertCountry(preparedStatement, "RE", "REU", "Reunión");
        insertCountry(preparedStatement, "RO", "ROU", "Rumania");
        insertCountry(preparedStatement, "RS", "SRB", "Serbia");
        insertCountry(preparedStatement, "RU", "RUS", "Rusia, (la) Federación de");
        insertCountry(preparedStatement, "RW", "RWA", "Ruanda");
        insertCountry(preparedStatement, "SA", "SAU", "Arabia Saudita");
        insertCountry(preparedStatement, "SB", "SLB", "Salomón, Islas");
        insertCountry(preparedStatement, "SC", "SYC", "Seychelles");
        insertCountry(preparedStatement, "SD", "SDN", "Sudán (el)");
        insertCountry(preparedStatement, "SE", "SWE", "Suecia");
        insertCountry(preparedStatement, "SG", "SGP", "Singapur");
        insertCountry(preparedStatement, "SH", "SHN", "Santa Helena");
        insertCountry(preparedStatement, "SI", "SVN", "Eslovenia");
        insertCountry(preparedStatement, "SJ", "SJM", "Svalbard y Jan Mayen");
        insertCountry(preparedStatement, "SK", "SVK", "Eslovaquia");
        insertCountry(preparedStatement, "SL", "SLE", "Sierra leona");
        insertCountry(preparedStatement, "SM", "SMR", "San Marino");
        insertCountry(preparedStatement, "SN", "SEN", "Senegal");
        insertCountry(preparedStatement, "SO", "SOM", "Somalia");
        insertCountry(preparedStatement, "SR", "SUR", "Suriname");
        insertCountry(preparedStatement, "SS", "SSD", "Sudán del Sur");
        insertCountry(preparedStatement, "ST", "STP", "Santo Tomé y Príncipe");
        insertCountry(preparedStatement, "SV", "SLV", "El Salvador");
        insertCountry(preparedStatement, "SX", "SXM", "Sint Maarten (parte neerlandesa)");
        insertCountry(preparedStatement, "SY", "SYR", "República Árabe Siria");
        insertCountry(preparedStatement, "SZ", "SWZ", "Suazilandia");
        insertCountry(preparedStatement, "TC", "TCA", "Turcas y Caicos, (las) Islas");
        insertCountry(preparedStatement, "TD", "TCD", "Chad");
        insertCountry(preparedStatement, "TF", "ATF", "Tierras Australes Francesas (las)");
        insertCountry(preparedStatement, "TG", "TGO", "Togo");
        insertCountry(preparedStatement, "TH", "THA", "Tailandia");
        insertCountry(preparedStatement, "TJ", "TJK", "Tayikistán");
        insertCountry(preparedStatement, "TK", "TKL", "Tokelau");
        insertCountry(preparedStatement, "TL", "TLS", "Timor-Leste");
        insertCountry(preparedStatement, "TM", "TKM", "Turkmenistán");
        insertCountry(preparedStatement, "TN", "TUN", "Túnez");
        insertCountry(preparedStatement, "TO", "TON", "Tonga");
        insertCountry(preparedStatement, "TR", "TUR", "Turquía");
        insertCountry(preparedStatement, "TT", "TTO", "Trinidad y Tobago");
        insertCountry(preparedStatement, "TV", "TUV", "Tuvalu");
        insertCountry(preparedStatement, "TW", "TWN", "Taiwán (Provincia de China)");
        insertCountry(preparedStatement, "TZ", "TZA", "Tanzania, República Unida de");
        insertCountry(preparedStatement, "UA", "UKR", "Ucrania");
        insertCountry(preparedStatement, "UG", "UGA", "Uganda");
        insertCountry(preparedStatement, "UM", "UMI", "Islas Ultramarinas Menores de EE.UU.");
        insertCountry(preparedStatement, "US", "USA", "Estados Unidos de América (los)");
        insertCountry(preparedStatement, "UY", "URY", "Uruguay");
        insertCountry(preparedStatement, "UZ", "UZB", "Uzbekistán");
        insertCountry(preparedStatement, "VA", "VAT", "Santa Sede (la)");
        insertCountry(preparedStatement, "VC", "VCT", "San Vicente y las Granadinas");
        insertCountry(preparedStatement, "VE", "VEN", "Venezuela (República Bolivariana de)");
        insertCountry(preparedStatement, "VG", "VGB", "Vírgenes británicas, Islas");
        insertCountry(preparedStatement, "VI", "VIR", "Vírgenes de los Estados Unidos, Islas");
        insertCountry(preparedStatement, "VN", "VNM", "Viet Nam");
        insertCountry(preparedStatement, "VU", "VUT", "Vanuatu");
        insertCountry(preparedStatement, "WF", "WLF", "Wallis y Futuna");
        insertCountry(preparedStatement, "WS", "WSM", "Samoa");
        insertCountry(preparedStatement, "YE", "YEM", "Yemen");
        insertCountry(preparedStatement, "YT", "MYT", "Mayotte");
        insertCountry(preparedStatement, "ZA", "ZAF", "Sudáfrica");
        insertCountry(preparedStatement, "ZM", "ZMB", "Zambia");
        // Last entry. A new country goes wherever its two-letter code falls alphabetically, to
        // keep the list ordered. An added code reaches only databases seeded after the change,
        // since seedIfEmpty skips any table it finds populated.
        insertCountry(preparedStatement, "ZW", "ZWE", "Zimbabue");
    }

    /**
     * Binds one country and executes the shared statement immediately. All three parameters are
     * set on every call, so values left from the previous country are always overwritten and no
     * clearParameters call is needed.
     */
    private static void insertCountry(PreparedStatement preparedStatement, String code, String alpha3,
                                      String name) throws SQLException {
        // The counter advances after each set, giving positions 1, 2 and 3 in the same order as
        // the columns in the INSERT. Reordering the three lines below would put values into the
        // wrong columns.
        int index = 1;
        // setObject with a String leaves the SQL type to the driver's usual mapping for Java
        // strings.
        preparedStatement.setObject(index++, code);
        preparedStatement.setObject(index++, alpha3);
        preparedStatement.setObject(index++, name);
        // The returned update count is ignored. Each call sends its row to the database before the
        // next country is bound.
        preparedStatement.executeUpdate();
    }
}
