/*
 * Draws twelve pairs of income and expense bars from the zero line of the inherited axis, and
 * labels each slot with its calendar month number. The arrays are indexed 1 to 12, slot i reads
 * index i+1, and index 0 stays empty. getMin and getMax set the axis range. writeExternal and
 * readExternal carry the fields in one fixed order, and readExternal then rebuilds the layout.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

class IncomeExpenseBarChart extends Axis {
    
    private int[] months;
    private BigDecimal[] incomes;
    private BigDecimal[] expenses;
    private Color incomeColor,expenseColor;

    /**
     * Preallocates the 13-slot arrays that readExternal fills; the two colours stay unset until
     * readExternal runs.
     */
    public IncomeExpenseBarChart() {
        super(12); // Eje X: Enteros de 1 a 12...
        months=new int[13]; // De 1 a 12
        incomes=new BigDecimal[13];
        expenses=new BigDecimal[13]; // De 1 a 12
    }
    
    public IncomeExpenseBarChart(int x,int y,int w,int h,int[] months,Color incomeColor,BigDecimal[] incomes,Color expenseColor,BigDecimal[] expenses) {
        super(12,x,y,w,h);
        this.months=months;
        this.incomes=incomes;
        this.expenses=expenses;
        this.incomeColor=incomeColor;
        this.expenseColor=expenseColor;
        layout();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Slot 0 is never written, and readExternal must read the same three blocks and two
        // colours in this order.
        for(int i=1;i<=12;i++)
            out.writeInt(months[i]);
        for(int i=1;i<=12;i++)
            out.writeUTF(incomes[i].toString());
        for(int i=1;i<=12;i++)
            out.writeUTF(expenses[i].toString());
        out.writeInt(incomeColor.getRGB());
        out.writeInt(expenseColor.getRGB());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
        super.readExternal(in);
        for(int i=1;i<=12;i++)
            months[i]=in.readInt();
        for(int i=1;i<=12;i++)
            incomes[i]=new BigDecimal(in.readUTF());
        for(int i=1;i<=12;i++)
            expenses[i]=new BigDecimal(in.readUTF());
        incomeColor=new Color(in.readInt());
        expenseColor=new Color(in.readInt());
        layout();
    }

    @Override
    protected BigDecimal getMin() {
        // Seeding with zero keeps zero inside the range, and null entries such as slot 0 are
        // skipped; with incomes of at least 0 and expenses down to -30, the result is -30.
        return minOf(minOf(DecimalConstants.zero,incomes),expenses);
    }
    
    private BigDecimal minOf(BigDecimal result,BigDecimal[] values) {
        for(BigDecimal value:values)
            if(value!=null&&result.compareTo(value)>0)
                result=value;
        return result;
    }

    @Override
    protected BigDecimal getMax() {
        return maxOf(maxOf(DecimalConstants.zero,incomes),expenses);
    }

    private BigDecimal maxOf(BigDecimal result,BigDecimal[] values) {
        for(BigDecimal value:values)
            if(value!=null&&result.compareTo(value)<0)
                result=value;
        return result;
    }

    @Override
    protected void drawContent(Graphics2D g) {
        // Each bar is 20/55 of the slot spacing: with 55 pixels between slots, w is 20, the income
        // bar covers x-20 to x, the expense bar covers x to x+20, and a 15-pixel gap is left.
        int x,w=20*(slotPosition(1)-slotPosition(0))/55;
        int y0=toPixel(0.);
        int y1,y2,y,h;
        g.setStroke(new BasicStroke(.5f));
        for(int i=0;i<12;i++) {
            x=slotPosition(i);
            y1=toPixel(incomes[i+1]);
            // Taking min and abs lets a negative amount draw downward from the zero line while the
            // height stays positive.
            y=Math.min(y0,y1);h=Math.abs(y0-y1);
            g.setColor(incomeColor);
            g.fillRect(x-w,y,w,h);
            g.setColor(Color.black);
            g.drawRect(x-w,y,w,h);
            y2=toPixel(expenses[i+1]);
            y=Math.min(y0,y2);h=Math.abs(y0-y2);
            g.setColor(expenseColor);
            g.fillRect(x,y,w,h);
            g.setColor(Color.black);
            g.drawRect(x,y,w,h);
        }
    }
    
    @Override
    protected void drawGrid(Graphics2D g,int i) {
        // Stored months are zero-based calendar months, so month 0 is labelled 1.
        drawLabel(g,i,Integer.toString(months[i+1]+1));
    }

}
