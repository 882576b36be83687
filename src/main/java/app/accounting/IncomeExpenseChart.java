/*
 * Draws a twelve-slot bar chart with an income bar and an expense bar in each slot, on top of the
 * Axis base. The positioned constructor stores the caller's arrays and colours and then calls
 * layout(). getMin and getMax scan both arrays starting from zero, so the value range always
 * includes zero, and drawContent grows every bar from the zero line. writeExternal and
 * readExternal store the twelve income values, the twelve expense values and the two colours, in
 * the same fixed order.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

class IncomeExpenseChart extends Axis {
    private BigDecimal[] incomeValues;
    private BigDecimal[] expenseValues;    
    private Color incomeColor;
    private Color expenseColor;
    
    
    /**
     * Leaves both colours null and both arrays full of nulls; readExternal must fill them before
     * the chart is drawn or written.
     */
    public IncomeExpenseChart() {
        super(12);
        this.incomeValues = new BigDecimal[12];
        this.expenseValues = new BigDecimal[12];                    
    }
    
    /**
     * The arrays are kept by reference, not copied, so the caller's later changes show in the
     * chart; each of the first twelve entries must be non-null, because drawContent and
     * writeExternal dereference every one.
     */
    public IncomeExpenseChart(int x,int y,int width,int height,Color incomeColor,BigDecimal[] incomeValues,Color expenseColor,BigDecimal[] expenseValues) {
        super(12,x,y,width,height);
        this.incomeValues = incomeValues;
        this.expenseValues = expenseValues;                    
        this.incomeColor = incomeColor;
        this.expenseColor = expenseColor;    
        this.layout();
    }
    
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            // Values are written as decimal strings, which BigDecimal(String) parses back exactly.
            // The field order (income, expense, income colour, expense colour) must match
            // readExternal.
            for (int j=0;j<12;j++) out.writeUTF(this.incomeValues[j].toString());
            for (int j=0;j<12;j++) out.writeUTF(this.expenseValues[j].toString());
            out.writeInt(this.incomeColor.getRGB());
            out.writeInt(this.expenseColor.getRGB());
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException {
            super.readExternal(input);
            for (int j=0;j<12;j++) this.incomeValues[j] = new BigDecimal(input.readUTF());
            for (int j=0;j<12;j++) this.expenseValues[j] = new BigDecimal(input.readUTF());
            // Color(int) keeps only the RGB bits and makes the colour opaque, so any alpha in the
            // saved getRGB value is lost on reading.
            this.incomeColor = new Color(input.readInt());
            this.expenseColor = new Color(input.readInt());
            // The axis layout is recomputed only after all values are restored, because the value
            // range depends on them.
            this.layout();
        }      
        
    @Override
    protected BigDecimal getMin() {
        // Starting from zero keeps the minimum at or below zero; for example, if every value lies
        // between 100 and 500, min stays 0 and the bars rise from the zero line.
        BigDecimal min = DecimalConstants.zero;
        min = this.smallest(min,this.incomeValues);
        min = this.smallest(min,this.expenseValues);
        return min;        
    }
    
    
        /**
         * Null entries are skipped, and the first value in array order wins among equal ones; the
         * result is the smaller of the seed and every non-null value.
         */
        private BigDecimal smallest(BigDecimal result,BigDecimal[] values) {
            for (BigDecimal value : values) {
                if (value!=null && result.compareTo(value)>0) result = value;
            }        
            return result;
        }    
    
    @Override
    protected BigDecimal getMax() {
        // Seeding with zero keeps the maximum at or above zero, so an all-negative chart still
        // shows the zero line at its top.
        BigDecimal max = DecimalConstants.zero;
        max = this.largest(max,this.incomeValues);
        max = this.largest(max,this.expenseValues);
        return max;        
    }
    
        private BigDecimal largest(BigDecimal result,BigDecimal[] values) {
            for (BigDecimal value : values) {
                if (value!=null && result.compareTo(value)<0) result = value;
            }        
            return result;
        }

    @Override
    protected void drawContent(Graphics2D g) {
        // Each bar is 20/55 of the slot spacing; with a spacing of 110 px that gives 40 px. The
        // income bar ends at the slot position and the expense bar starts there, so the pair spans
        // 80 of the 110 px.
        int width = 20*(this.slotPosition(1)-this.slotPosition(0))/55;
        // The pixel row of value zero is the base line that both bars of every slot grow from.
        int zone = this.toPixel(0.0);
        g.setStroke(new BasicStroke(0.5f));
        for (int j=0;j<12;j++) {
            int delta = this.slotPosition(j);
            int y1 = this.toPixel(this.incomeValues[j]);        
            // Math.min and Math.abs let negative values draw downward from the zero line while
            // fillRect still gets a non-negative height.
            int ytop = Math.min(zone,y1);        
            int height = Math.abs(zone-y1);
            g.setColor(this.incomeColor);
            g.fillRect(delta-width,ytop,width,height);
            g.setColor(Color.black);
            g.drawRect(delta-width,ytop,width,height);
            y1 = this.toPixel(this.expenseValues[j]);        
            ytop = Math.min(zone,y1);
            height = Math.abs(zone-y1);            
            g.setColor(this.expenseColor);
            g.fillRect(delta,ytop,width,height);
            g.setColor(Color.black);
            g.drawRect(delta,ytop,width,height);             
        }            
    }
    
    @Override
    protected void drawGrid(Graphics2D g,int j) {
        // Slot labels are 1-based, so slot 0 is labelled "1" and slot 11 is labelled "12".
        this.drawLabel(g,j,Integer.toString(j+1));
    }     
}
