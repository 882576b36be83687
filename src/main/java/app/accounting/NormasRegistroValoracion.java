/*
 * Builds the fourth section of an annual-accounts form, on recording and valuation rules, as a
 * scrolling panel of sixteen text areas numbered 4.1 to 4.16. The constructor passes the owning
 * AnnualAccountsForm and the section title to ScrollFormPanel, keeps the form in a field, and then
 * calls addTextArea once per subsection with a key, a numbered heading and a long Spanish body
 * text. Each call's result is written into its own field on the shared form object. Code that
 * reads those form fields therefore depends on this constructor having run first.
 */
package app.accounting;

/**
 * Holds no state of its own beyond the form reference; everything it produces is pushed onto the
 * form through field assignments in the constructor, so the class's whole effect happens at
 * construction time.
 */
class NormasRegistroValoracion
        extends ScrollFormPanel {
    /**
     * The form this section belongs to and the object whose sixteen intangible* and material*
     * fields the constructor fills. It is final, so it is set exactly once, right after the
     * superclass call, and cannot be pointed at a different form later.
     */
    final AnnualAccountsForm memoria;

    /**
     * Takes the form that will own the section. All sixteen text areas are created and published
     * onto that form here, in subsection order. Nothing is added after construction, so every
     * change to the section's headings or texts is made in this body.
     */
    NormasRegistroValoracion(AnnualAccountsForm memoria) {
        // Java requires the superclass call before any other statement, so the form is handed to
        // ScrollFormPanel before this class stores its own copy. The title's leading "4." matches
        // the "4.x." prefix on every subsection heading below, so renumbering the section means
        // editing this title and all sixteen headings together.
        super(memoria, "4. Normas de registro y valoración");
        // Stored after the superclass call, because Java forbids touching this before super
        // returns. The addTextArea calls below write to the constructor parameter memoria, not to
        // this field, so they are not affected by where this assignment sits.
        this.memoria = memoria;
        // Each addTextArea call gets three strings: an accent-free CamelCase key, the numbered
        // heading shown to the reader, and the body text, with paragraphs split by "\n\n" so a
        // blank line separates them. The adjacent literals joined with + form a compile-time
        // constant expression, so Java folds each body into one string at compile time and builds
        // nothing at run time. Subsection 4.1 is stored in intangibleSectionPanel.
        memoria.intangibleSectionPanel = this.addTextArea(
                "InmovilizadoIntangible",
                "4.1. Inmovilizado intangible",
                "Como norma general, el inmovilizado intangible se valora inicialmente por su precio de adquisición "
                        + "o coste de producción. Posteriormente se valora a su coste minorado por la correspondiente "
                        + "amortización acumulada y, en su caso, por las pérdidas por deterioro que haya experimentado. "
                        + "Dichos activos se amortizan en función de su vida útil.\n\n"
                        + "Las eventuales adquisiciones a título gratuito se activan a su valor venal.\n\n"
                        + "Se deducen las depreciaciones duraderas irreversibles debidas al uso del inmovilizado "
                        + "intangible, aplicando amortizaciones, con criterio sistemático, y según el ciclo de vida "
                        + "útil del producto, atendiendo a la depreciación que sufran por su funcionamiento, uso u "
                        + "obsolescencia.\n\n"
                        + "Las partidas que hayan perdido de forma irreversible todo su valor se sanean completamente "
                        + "haciéndolas desparecer del activo.");
        // The second call's result goes into intangibleNotesPanel, even though its heading is 4.2
        // on tangible fixed assets. The first eight calls (4.1 to 4.8) write intangible* fields
        // and the last eight (4.9 to 4.16) write material* fields, whatever each subsection
        // covers. Anyone reading a field must go by this mapping, not by the field's name. The
        // body includes a useful-life table whose rows line up only when shown in a monospaced
        // font.
        memoria.intangibleNotesPanel = this.addTextArea(
                "InmovilizadoMaterial",
                "4.2. Inmovilizado material",
                "Los inmovilizados materiales se han valorado por su coste, ya sea el precio de adquisición o el "
                        + "coste de producción, sin perjuicio de lo indicado en las normas particulares sobre este "
                        + "tipo de inmovilizados.\n\n"
                        + "Los impuestos indirectos que gravan los elementos del inmovilizado material sólo se han "
                        + "incluido en el precio de adquisición o coste de producción cuando no han sido recuperables "
                        + "directamente de la Hacienda Pública.\n\n"
                        + "También se han incluido como parte del valor de los inmovilizados materiales la estimación "
                        + "inicial del valor actual de las obligaciones asumidas derivadas del desmantelamiento o "
                        + "retiro y otras asociadas, tales como los costes de rehabilitación, siempre que estas "
                        + "obligaciones hayan dado lugar al registro de provisiones.\n\n"
                        + "En aquellos inmovilizados materiales que han necesitado un período superior a un año para "
                        + "estar en condiciones de uso, se han incluido en el precio de adquisición o coste de "
                        + "producción los gastos financieros que se han devengado antes de la puesta en condiciones "
                        + "de funcionamiento y que han sido girados por el proveedor o corresponden a algún tipo de "
                        + "financiación ajena atribuible a la adquisición, fabricación o construcción del activo.\n\n"
                        + "Las amortizaciones se han establecido de manera sistemática y racional en función de la "
                        + "vida útil de los inmovilizados materiales y de su valor residual, atendiendo a la "
                        + "depreciación que normalmente han sufrido por su funcionamiento, uso y disfrute, sin "
                        + "perjuicio de considerar también la obsolescencia técnica o comercial que pudiera "
                        + "afectarlos. Cuando ha procedido reconocer correcciones valorativas, éstas se han "
                        + "ajustado a las amortizaciones de los ejercicios siguientes del inmovilizado deteriorado, "
                        + "teniendo en cuenta el nuevo valor contable.\n\n"
                        + "La sociedad amortiza el inmovilizado material siguiendo el método lineal, aplicando "
                        + "porcentajes de amortización anual calculados en función de los años de vida útil "
                        + "estimada de los respectivos bienes, según el siguiente detalle:\n\n"
                        + "    - Construcciones...................: 17 años\n"
                        + "    - Instalaciones técnicas...........: 10  \"\n"
                        + "    - Maquinaria.......................: 10  \"\n"
                        + "    - Otras instalaciones..............: 10  \"\n"
                        + "    - Mobiliario.......................: 10  \"\n"
                        + "    - Equipos de proceso de información:  4  \"\n"
                        + "    - Elementos de transporte..........:  6  \"\n\n"
                        + "Se ha producido una pérdida por deterioro del valor de un elemento del inmovilizado "
                        + "material cuando su valor contable ha superado a su importe recuperable. La corrección "
                        + "valorativa por deterioro, así como su reversión se ha reconocido como un gasto o ingreso, "
                        + "respectivamente, en la cuenta de pérdidas y ganancias. La reversión del deterioro ha "
                        + "tenido como límite el valor contable del inmovilizado que estaría reconocido en la fecha "
                        + "de reversión si no se hubiese registrado el deterioro del valor.\n\n"
                        + "Los costes de renovación, ampliación o mejora de los bienes del inmovilizado material "
                        + "han sido incorporados al activo como mayor valor del bien en la medida en que han "
                        + "supuesto un aumento de la capacidad, productividad o alargamiento de su vida útil, "
                        + "dándole de baja el valor contable de los elementos que se han sustituido.\n\n"
                        + "En la determinación del importe del inmovilizado material se ha tenido en cuenta la "
                        + "incidencia de los costes relacionados con grandes reparaciones. El importe equivalente a "
                        + "estos costes se ha amortizado de forma distinta a la del resto del elemento durante el "
                        + "período que medie hasta la gran reparación. Al realizar una gran reparación su coste "
                        + "se ha reconocido en el valor contable del inmovilizado como una sustitución, siempre y "
                        + "cuando se hayan cumplido las condiciones para su reconocimiento.\n\n"
                        + "La contabilización de los contratos de arrendamiento financiero recibidos se ha "
                        + "registrado con un activo de acuerdo con su naturaleza, según se trate de un elemento del "
                        + "inmovilizado material o del intangible, y un pasivo financiero por el mismo importe, "
                        + "que es el menor entre el valor razonable del activo arrendado y el valor actual al "
                        + "inicio del arrendamiento de los pagos mínimos acordados. La carga financiera total se "
                        + "ha distribuido a lo largo del plazo del arrendamiento y se ha imputado a la cuenta de "
                        + "pérdidas y ganancias del ejercicio en que se devenga, aplicando el método del tipo de "
                        + "interés efectivo.");
        // The useful-life table in 4.2 pads each label with dots to the width of "Equipos de
        // proceso de información" so the colons line up. It pads single-digit years with a leading
        // space so they align with 17 and 10. The escaped \" stands for the word "años" in the
        // rows below the first. Under the straight-line method the text describes, the yearly rate
        // is 100 divided by the life: 10 years gives 10%, 4 years gives 25%, 6 years about 16.67%,
        // and 17 years about 5.88%. This third call stores 4.3 on real-estate investments in
        // intangibleTablePanel, with a one-sentence body saying there are none.
        memoria.intangibleTablePanel = this.addTextArea(
                "InversionesInmobiliarias",
                "4.3. Inversiones inmobiliarias",
                "No hay terrenos ni construcciones calificadas como inversiones inmobiliarias en el balance "
                        + "de la empresa");
        // 4.4 on leases goes to intangibleSummaryPanel. Like 4.3, 4.5 and 4.6, its body is a
        // single sentence without a trailing period and without "\n\n" breaks. Any paragraph added
        // later would need the same "\n\n" separator to get a blank line, matching the longer
        // sections.
        memoria.intangibleSummaryPanel = this.addTextArea(
                "Arrendamientos",
                "4.4. Arrendamientos",
                "No existen activos materiales adquiridos en régimen de arrendamiento financiero");
        // 4.5 on exchanges (permutas) is stored in intangibleDetailPanel. The key "Permutas" is a
        // single word, unlike the multi-word CamelCase keys around it. The keys across all sixteen
        // calls are distinct, so a lookup by key cannot confuse one subsection with another, as
        // long as new keys stay unique.
        memoria.intangibleDetailPanel = this.addTextArea(
                "Permutas",
                "4.5. Permutas",
                "No existen inmovilizados adquiridos por permuta");
        // 4.6 on value updates is stored in intangibleTotalPanel. The key
        // "CriteriosActualizacionesValor" keeps the heading's main words, drops the connecting
        // words "empleados en las" and "practicadas", and removes spaces. That pattern holds for
        // most keys here, so a new subsection's key can be built the same way from its heading.
        memoria.intangibleTotalPanel = this.addTextArea(
                "CriteriosActualizacionesValor",
                "4.6. Criterios empleados en las actualizaciones de valor practicadas",
                "No se han realizado actualizaciones de valor");
        // 4.7 on financial assets and liabilities is stored in intangibleHeaderPanel and has by
        // far the longest body. It uses lettered and dotted labels such as "a.1.1)" and "b.3)"
        // written into the text itself rather than separate text areas. Inner quotation marks are
        // escaped as \" so they stay inside the Java literal. Its closing part sets a 10%
        // threshold on changes in present value of cash flows after a creditors' agreement: for an
        // original present value of 100, a new value of 88 differs by 12% and is treated as a new
        // debt or credit, while 95 differs by 5% and only adjusts the original.
        memoria.intangibleHeaderPanel = this.addTextArea(
                "ActivosPasivosFinancieros",
                "4.7. Activos financieros y pasivos financieros",
                "a) Se han considerado como financieros aquellos activos consistentes en dinero en efectivo, "
                        + "instrumentos de patrimonio de otras empresas o derechos contractuales a recibir efectivo u "
                        + "otro activo financiero. También se han incluido los derechos contractuales a intercambiar "
                        + "activos o pasivos financieros con terceros en condiciones potencialmente favorables.\n\n"
                        + "a.1) Los activos financieros, a efectos de su valoración, se han clasificado en las siguientes categorías:\n\n"
                        + "a.1.1) Activos financieros a coste amortizado: "
                        + "Esta categoría de activos financieros incluye por un lado créditos por operaciones comerciales, "
                        + "originados en la venta de bienes y la prestación de servicios por operaciones de tráfico de la "
                        + "empresa, y por otro lado otros activos financieros que, no siendo instrumentos de patrimonio ni "
                        + "derivados, no tienen origen comercial y sus cobros son de cuantía determinada o determinable. "
                        + "Los activos financieros incluidos en esta categoría se han valorado inicialmente por el coste, "
                        + "que equivale al valor razonable de la contraprestación entregada más los costes de transacción.\n\n"
                        + "a.1.2) Activos financieros mantenidos para negociar: "
                        + "La sociedad ha incluido en este apartado a los activos financieros que se han originado o se han "
                        + "adquirido con el propósito de venderlos a corto plazo, o a los activos financieros que formen "
                        + "parte de una cartera de instrumentos financieros con el fin de obtener ganancias a corto plazo. "
                        + "También se han incluido a los instrumentos financieros derivados sin contrato de garantía financiera y "
                        + "sin designación como instrumento de cobertura. Estos activos financieros se han valorado por su coste, "
                        + "que equivale al valor razonable de la contraprestación entregada.\n\n"
                        + "a.1.3) Activos financieros a coste: "
                        + "En esta categoría se han incluido las inversiones en el patrimonio de empresas del grupo, multigrupo y "
                        + "asociadas, así como otros instrumentos de patrimonio no incluidos en la categoría de \"activos financieros "
                        + "mantenidos para negociar\". Estos activos financieros se han valorado inicialmente al coste, esto es, el "
                        + "valor razonable de la contraprestación entregada más los costes de transacción que le sean directamente atribuibles.\n\n"
                        + "Se han clasificado como financieros aquellos pasivos que han supuesto para la empresa una obligación "
                        + "contractual, directa o indirecta, de entregar efectivo u otro activo financiero, o de intercambiar "
                        + "activos o pasivos financieros con terceros en condiciones potencialmente desfavorables, o que "
                        + "otorgue al tenedor el derecho a exigir al emisor su rescate en una fecha y por un importe determinado.\n\n"
                        + "a.2) Los pasivos financieros, a efectos de su valoración, se han clasificado en las siguientes categorías:\n\n"
                        + "a.2.1) Pasivos financieros a coste amortizado: "
                        + "Se han incluido como tales los débitos por operaciones comerciales, que se han originado en la compra de "
                        + "bienes y servicios por operaciones de tráfico de la empresa, y los débitos por operaciones no comerciales, "
                        + "que no siendo instrumentos derivados, no tienen origen comercial. "
                        + "Estos pasivos financieros se han valorado inicialmente por su coste, que equivale al valor razonable de la "
                        + "contraprestación recibida ajustado por los costes de transacción que les son directamente atribuibles.\n\n"
                        + "a.2.2) Pasivos financieros mantenidos para negociar: "
                        + "La empresa ha incluido en este apartado a los instrumentos financieros derivados, "
                        + "siempre que no sean contratos de garantía financiera ni hayan sido designados como instrumentos de cobertura. "
                        + "Estos pasivos financieros se han valorado inicialmente por su coste, que equivale al valor razonable de la "
                        + "contraprestación recibida ajustado por los costes de transacción que les son directamente atribuibles.\n\n"
                        + "b) Los criterios aplicados para determinar la existencia de un deterioro han sido distintos en función "
                        + "de la categoría de cada activo financiero:\n\n"
                        + "b.1) Activos financieros a coste amortizado: "
                        + "Al menos al cierre del ejercicio se ha comprobado la existencia de alguna evidencia objetiva de que el "
                        + "valor de un activo financiero, o de un grupo de activos financieros con similares características de riesgo, "
                        + "se ha deteriorado como resultado de uno o más eventos que hayan ocurrido después de su reconocimiento inicial "
                        + "y que hayan ocasionado una reducción en los flujos de efectivo estimados futuros. "
                        + "La pérdida por deterioro del valor de estos activos financieros ha sido la diferencia entre el valor en libros "
                        + "y el valor actual de los flujos de efectivo futuros que se estiman van a generar. "
                        + "En su caso se ha sustituido el valor actual de los flujos de efectivo por el valor de cotización del activo, "
                        + "siempre que éste haya sido suficientemente fiable. "
                        + "Las correcciones valorativas por deterioro, así como su reversión, se han reconocido como un gasto o un ingreso "
                        + "en la cuenta de pérdidas y ganancias.\n\n"
                        + "b.2) Activos financieros mantenidos para negociar: "
                        + "Posteriormente a su valoración inicial, este tipo de activos se han valorado por su valor razonable "
                        + "sin deducir los costes de transacción en que se pudiera incurrir en su enajenación. "
                        + "Los cambios que se han podido producir en el valor razonable se han imputado en la cuenta de pérdidas y ganancias del ejercicio.\n\n"
                        + "b.3) Activos financieros a coste: "
                        + "Al menos al cierre del ejercicio se ha comprobado la existencia de alguna evidencia objetiva de que el valor "
                        + "en libros de alguna inversión no haya sido recuperable. El importe de la corrección valorativa ha sido la "
                        + "diferencia entre el valor en libros y el importe recuperable. Las correcciones valorativas por deterioro y "
                        + "su reversión se han registrado como un gasto o ingreso en la cuenta de pérdidas y ganancias del ejercicio.\n\n"
                        + "c) La empresa ha dado de baja a los activos financieros, o parte de los mismos, cuando han finalizado o se "
                        + "han cedido los derechos contractuales, siempre y cuando el cedente se haya desprendido de los riesgos y "
                        + "beneficios inherentes a la propiedad del activo. "
                        + "En las operaciones de cesión en las que no ha procedido dar de baja el activo financiero se ha registrado "
                        + "adicionalmente un pasivo financiero derivado de los importes recibidos.\n\n"
                        + "En lo que se refiere a los pasivos financieros, la empresa los ha dado de baja cuando la obligación se ha "
                        + "extinguido. También ha dado de baja los pasivos financieros propios que ha adquirido, aunque sea con la "
                        + "intención de recolocarlos en el futuro. "
                        + "La diferencia entre el valor en libros del pasivo financiero y la contraprestación pagada, incluidos los "
                        + "costes de transacción atribuibles, se ha reconocido en la cuenta de pérdidas y ganancias del ejercicio en que ha tenido lugar.\n\n"
                        + "d) Se han incluido en la categoría de inversiones en empresas del grupo, multigrupo y asociadas, a las "
                        + "inversiones que han cumplido con los requisitos establecidos en la norma 11ª de la elaboración de las cuentas anuales. "
                        + "Este tipo de inversiones han sido registradas inicialmente a valor de coste y posteriormente también por su coste, "
                        + "menos en su caso, el importe acumulado de las correcciones valorativas por deterioro\n\n"
                        + "Al menos al cierre del ejercicio se han efectuado las correcciones valorativas necesarias, "
                        + "siempre que haya existido la evidencia objetiva de que el valor en libros de una inversión "
                        + "no será recuperable. El importe de la corrección valorativa será la diferencia entre su "
                        + "valor en libros y el importe recuperable. Las correcciones valorativas por deterioro y, "
                        + "en su caso, su reversión, se ha registrado como un gasto o un ingreso, respectivamente, en la cuenta "
                        + "de pérdidas y ganancias. La reversión del deterioro tiene como límite el valor en libros "
                        + "de la inversión que estaría reconocida en la fecha de reversión si no se hubiese registrado el deterioro del valor.\n\n"
                        + "e) Los intereses y dividendos de activos financieros devengados con posterioridad al momento "
                        + "de la adquisición se han reconocido como ingresos en la cuenta de pérdidas y ganancias. "
                        + "Los intereses se han reconocido utilizando el método del tipo de interés efectivo y los dividendos "
                        + "cuando se ha declarado el derecho del socio a recibirlo.\n\n"
                        + "f) Los instrumentos financieros incluidos en un procedimiento de concurso de acreedores, "
                        + "con fecha de auto, y en condiciones favorables que permiten visualizar su oportuno cumplimiento, "
                        + "se valoran teniendo en cuenta si los créditos/deudas objeto del concurso han sufrido cambios significativos.\n\n"
                        + "Aquellas en los que el valor actual de los flujos de efectivo pendiente de cobro/pago, "
                        + "tras aplicar las cláusulas de quita y espera contenidas en el convenio, sufren cambios como mínimo "
                        + "del 10% de su cuantía, sobre el crédito/deuda existentes antes del convenio, se dan de alta cancelando "
                        + "la anterior y llevando las diferencias contra la nueva cuenta \"gastos/ingresos financieros derivados de convenios de acreedores\".\n\n"
                        + "En los casos en que la diferencia entre el valor actual de los flujos de efectivo de la nueva deuda/crédito, "
                        + "incluidos los gastos y comisiones, y el valor actual de los flujos de efectivo originales "
                        + "difieren en menos de un 10%, se registran activando los ingresos/gastos correspondientes "
                        + "ajustando el valor de la deuda/crédito original.");
        // 4.8 on the company's own equity instruments goes to intangibleFooterPanel, the last of
        // the eight intangible* fields. Its body has no "\n\n" breaks, so it forms one paragraph.
        memoria.intangibleFooterPanel = this.addTextArea(
                "ValoresCapitalPropioEmpresa",
                "4.8. Valores de capital propio en poder de la empresa",
                "El importe de los instrumentos de patrimonio propio se ha registrado en el patrimonio neto como "
                        + "una variación de fondos propios. Los gastos derivados de las transacciones con instrumentos "
                        + "de patrimonio propio se han registrado contra el patrimonio neto como menos reservas, pero en "
                        + "los casos de existir gastos derivados de una transacción, de la que se haya desistido, "
                        + "se ha reconocido en la cuenta de pérdidas y ganancias.");
        // 4.9 on inventories is stored in materialSectionPanel, the first of the eight material*
        // fields, which receive subsections 4.9 to 4.16 in order. Its second paragraph refers back
        // to the tangible fixed-asset subsection for the treatment of finance costs, so changes to
        // 4.2's wording on that point may also call for changes here. The body names the
        // weighted-average cost method as the general rule and FIFO as also accepted.
        memoria.materialSectionPanel = this.addTextArea(
                "Existencias",
                "4.9. Existencias",
                "Los bienes y servicios comprendidos en las existencias se han valorado por su coste, ya sea "
                        + "el precio de adquisición o el coste de producción. El precio de adquisición "
                        + "ha incluido el importe facturado por el vendedor después de deducir cualquier descuento, "
                        + "rebaja en el precio u otras partidas similares, así como los intereses incorporados al "
                        + "nominal de los débitos, y se han añadido todos los gastos adicionales que se produzcan "
                        + "hasta que los bienes se hallen ubicados para su venta.\n\n"
                        + "En las existencias que han necesitado un período de tiempo superior a un año para estar "
                        + "en condiciones de ser vendidas, se han incluido en el precio de adquisición o de "
                        + "producción los gastos financieros, tal y como indica el apartado sobre inmovilizado "
                        + "material incluido en esta memoria.\n\n"
                        + "Cuando se ha debido asignar valor a bienes concretos que forman parte de un inventario "
                        + "de bienes intercambiables entre sí, se ha adoptado con carácter general el método del "
                        + "precio medio o coste medio ponderado. El método FIFO también ha sido aceptado.\n\n"
                        + "Cuando el valor neto realizable de las existencias a sido inferior a su precio de "
                        + "adquisición o a su coste de producción se han efectuado correcciones valorativas, "
                        + "reconociéndolas como un gasto en la cuenta de pérdidas y ganancias.");
        // 4.10 on foreign-currency transactions goes to materialNotesPanel. The body has two
        // joined literals where the space between "han" and "distinguido" comes at the start of
        // the second literal rather than the end of the first. That space must be kept when the
        // text is re-wrapped, or the two words run together. The text names three kinds of item
        // after initial recognition: monetary, non-monetary at historical cost, and non-monetary
        // at fair value.
        memoria.materialNotesPanel = this.addTextArea(
                "TransaccionesMonedaExtranjera",
                "4.10. Transacciones en moneda extranjera",
                "La valoración inicial de las transacciones en moneda extranjera se ha efectuado mediante la "
                        + "aplicación al importe en moneda extranjera del tipo de cambio utilizado en las "
                        + "transacciones con entrega inmediata entre ambas monedas en la fecha de la transacción. "
                        + "Se ha utilizado un tipo de cambio medio del período (como máximo mensual) para todas "
                        + "las transacciones que han tenido lugar durante ese intervalo.\n\n"
                        + "Para la valoración posterior de las transacciones en moneda extranjera se han"
                        + " distinguido dos categorías principales:\n\n"
                        + "Partidas monetarias: "
                        + "Al cierre del ejercicio se han valorado aplicando el tipo de cambio de cierre. "
                        + "Las diferencias de cambio, tanto positivas como negativas, que se han originado se "
                        + "han reconocido en la cuenta de pérdidas y ganancias del ejercicio en el que han surgido.\n\n"
                        + "Partidas no monetarias valoradas a coste histórico: "
                        + "Se han valorado aplicando el tipo de cambio de la fecha de la transacción. Cuando un "
                        + "activo denominado en moneda extranjera se ha amortizado, las dotaciones a la amortización "
                        + "se han calculado sobre el importe en moneda funcional aplicando el tipo de cambio de la "
                        + "fecha en que fue registrado inicialmente. La valoración así obtenida en ningún caso ha "
                        + "excedido el importe recuperable en cada cierre posterior.\n\n"
                        + "Partidas no monetarias valoradas a valor razonable: "
                        + "Se han valorado aplicando el tipo de cambio de la fecha de determinación del valor razonable "
                        + "registrándose en el resultado del ejercicio cualquier diferencia de cambio incluida en las "
                        + "pérdidas o ganancias derivadas de cambios en la valoración.");
        // 4.11 on income tax is stored in materialTablePanel. The body is three paragraphs
        // separated by "\n\n": deferred tax liabilities and their exceptions, deferred tax assets
        // under prudence, and the tax rates used to measure both.
        memoria.materialTablePanel = this.addTextArea(
                "ImpuestosBeneficios",
                "4.11. Impuestos sobre beneficios",
                "En general se ha reconocido un pasivo por impuesto diferido por todas las diferencias "
                        + "temporarias imponibles, a menos que éstas hayan surgido del reconocimiento inicial "
                        + "de un fondo de comercio, del reconocimiento inicial de un activo o pasivo en una transacción "
                        + "que no es una combinación de negocios y además no afecte ni al resultado contable ni a la "
                        + "base imponible del impuesto o de las inversiones en empresas dependientes, asociadas y "
                        + "negocios conjuntos siempre y cuando la inversora ha podido controlar el momento de la "
                        + "reversión de la diferencia y además, haya sido probable que tal diferencia no revierta "
                        + "en un futuro previsible.\n\n"
                        + "Los activos por impuesto diferido, de acuerdo con el principio de prudencia, se han "
                        + "reconocido como tales en la medida en que ha resultado probable que la empresa haya "
                        + "dispuesto de ganancias fiscales futuras que permitan la aplicación de estos activos. "
                        + "Si se cumple la condición anterior, en términos generales se ha considerado un activo "
                        + "por impuesto diferido cuando han existido diferencias temporarias deducibles, derechos "
                        + "a compensar en ejercicios posteriores, las pérdidas fiscales, y deducciones y otras "
                        + "ventajas fiscales no utilizadas que han quedado pendientes de aplicar fiscalmente.\n\n"
                        + "Los activos y pasivos por impuesto diferido se han valorado según los tipos de gravamen "
                        + "esperados en el momento de su reversión, según la normativa que ha estado vigente o "
                        + "aprobada y pendiente de publicación en la fecha de cierre del ejercicio, y de acuerdo "
                        + "con la forma en que racionalmente se ha previsto recuperar o pagar el activo o el pasivo.");
        // 4.12 on income and expenses goes to materialSummaryPanel. Its body has two paragraphs.
        // The second lists the conditions under which service revenue was recorded, with
        // recognition tied to the stage of completion at the close of the financial year.
        memoria.materialSummaryPanel = this.addTextArea(
                "IngresosGastos",
                "4.12. Ingresos y gastos",
                "Los ingresos se han reconocido como consecuencia de un incremento de los recursos de la "
                        + "empresa, y siempre que su cuantía haya podido determinarse con fiabilidad. Los gastos "
                        + "se han reconocido como consecuencia de una disminución de los recursos de la empresa, "
                        + "y siempre que su cuantía también se haya podido o valorar o estimar con fiabilidad.\n\n"
                        + "Los ingresos por prestación de servicios se han reconocido cuando el resultado de la "
                        + "transacción se ha podido estimar con fiabilidad, considerando el porcentaje de realización "
                        + "del servicio en la fecha del cierre del ejercicio. Sólo se han contabilizado los ingresos "
                        + "por prestación de servicio con las siguientes condiciones: cuando el importe de los "
                        + "ingresos se ha podido valorar con fiabilidad, siempre que la empresa haya recibido beneficios "
                        + "o rendimientos de la transacción y esta transacción haya podido ser valorada a cierre de "
                        + "ejercicio con fiabilidad, y finalmente cuando los costes incurridos en la prestación, "
                        + "así como los que quedan por incurrir, se han podido valorar con fiabilidad.");
        // 4.13 on provisions and contingencies is stored in materialDetailPanel. The text says no
        // discounting was applied to provisions due in one year or less, and that unwinding of the
        // discount on longer provisions was charged as a finance cost.
        memoria.materialDetailPanel = this.addTextArea(
                "ProvisionesContingencias",
                "4.13. Provisiones y contingencias",
                "La empresa ha reconocido como provisiones los pasivos que, cumpliendo la definición y los "
                        + "criterios de registro contable contenidos en el marco conceptual de la contabilidad, "
                        + "han resultado indeterminados respecto a su importe o a la fecha en que se cancelarán. "
                        + "Las provisiones han venido determinadas por una disposición legal, contractual o por "
                        + "una obligación implícita o tácita.\n\n"
                        + "Las provisiones se han valorado en la fecha de cierre del ejercicio por el valor "
                        + "actual de la mejor estimación posible del importe necesario para cancelar o transferir "
                        + "a un tercero la obligación, registrándose los ajustes que han surgido por la actualización "
                        + "de la provisión como un gasto financiero conforme se han ido devengando. En los casos de "
                        + "provisiones con vencimiento igual o inferior al año no se ha efectuado ningún tipo de descuento.");
        // 4.14 on grants, donations and legacies goes to materialTotalPanel. Its third paragraph
        // is a single long run of sentences covering four cases: grants for minimum returns or
        // operating deficits, grants for specific expenses, grants to acquire assets or cancel
        // liabilities, and monetary amounts with no specific purpose. It is not split by "\n\n",
        // so it is shown as one paragraph.
        memoria.materialTotalPanel = this.addTextArea(
                "SubvencionesDonacionesLegados",
                "4.14. Subvenciones, donaciones y legados",
                "Las subvenciones, donaciones y legados no reintegrables, se han contabilizado inicialmente "
                        + "como ingresos directamente imputados al patrimonio neto y se reconocerán en la cuenta "
                        + "de pérdidas y ganancias como ingresos sobre una base sistemática y racional de forma "
                        + "correlacionada con los gastos derivados de la subvención, donación o legado, esto es, "
                        + "atendiendo a su finalidad.\n\n"
                        + "Las subvenciones, donaciones y legados de carácter monetario, se han valorado por el "
                        + "valor razonable del importe concedido, y las de carácter no monetario por el valor "
                        + "razonable del bien recibido.\n\n"
                        + "A efectos de imputación en la cuenta de pérdidas y ganancias se han distinguido los "
                        + "siguientes tipos de subvenciones, donaciones y legados: cuando se han concedido para "
                        + "asegurar una rentabilidad mínima o compensar los déficits de explotación, se han "
                        + "imputado como ingresos del ejercicio en el que se han concedido, salvo que se refieran "
                        + "a ejercicios futuros. Cuando se han concedido para financiar gastos específicos, se "
                        + "han imputado como gastos en el mismo ejercicio en que se han devengado los gastos. "
                        + "Cuando se han concedido para adquirir activos o cancelar pasivos, se han imputado como "
                        + "ingresos del ejercicio en la medida en que se ha producido la enajenación o en proporción "
                        + "a la dotación a la amortización efectuada. Finalmente, cuando se han recibido importes "
                        + "monetarios sin asignación a una finalidad específica, se han imputado como ingresos del "
                        + "ejercicio en que se han reconocido.");
        // 4.15 on joint ventures is stored in materialHeaderPanel. The body has two paragraphs
        // separated by "\n\n". The second applies proportional recognition of assets, liabilities,
        // income and expenses to the cases defined in the first.
        memoria.materialHeaderPanel = this.addTextArea(
                "NegociosConjuntos",
                "4.15. Negocios conjuntos",
                "La empresa ha considerado como negocio conjunto a una actividad económica controlada conjuntamente "
                        + "por dos o más personas físicas o jurídicas; esto incluye negocios conjuntos que no se manifiesten "
                        + "a través de la constitución de una empresa ni de un establecimiento permanente como son las uniones "
                        + "temporales de empresas y las comunidades de bienes.\n\n"
                        + "En los casos detallados en el párrafo anterior, se han registrado los activos en el balance en la "
                        + "parte proporcional que le corresponda, en función del porcentaje de participación de los activos "
                        + "controlados conjuntamente y de los pasivos incurridos conjuntamente, así como los activos afectos a "
                        + "la explotación conjunta que estén bajo su control, y los pasivos incurridos como consecuencia del "
                        + "negocio conjunto. Asimismo, se han reconocido en la cuenta de pérdidas y ganancias la parte que "
                        + "corresponda de los ingresos generados y de los gastos incurridos por el negocio conjunto.");
        // The last call stores 4.16 on related-party transactions in materialFooterPanel, which
        // completes the eight material* fields and the sixteen subsections of section 4. A
        // subsection added after this one would need its own field on the form to receive the
        // result, and a heading numbered 4.17 to keep the sequence.
        memoria.materialFooterPanel = this.addTextArea(
                "CriteriosTransaccionesPartes",
                "4.16. Criterios empleados en transacciones entre partes vinculadas",
                "Las operaciones entre empresas del mismo grupo, con independencia del grado de vinculación entre "
                        + "las empresas del grupo participantes, se han contabilizado de acuerdo con las normas generales, "
                        + "esto es, en el momento inicial por su valor razonable. En el caso de que el precio acordado por "
                        + "una operación haya diferido del valor razonable, la diferencia se ha registrado atendiendo a la "
                        + "realidad económica de la operación.");
    }
}
