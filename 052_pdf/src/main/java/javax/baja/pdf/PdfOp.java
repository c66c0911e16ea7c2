package javax.baja.pdf;

import java.io.OutputStream;

import javax.baja.file.ExportOp;
import javax.baja.naming.OrdTarget;

/**
 * PdfOp is an export to PDF: the target to export, the stream the
 * document goes to and the page size in points (1/72 inch).
 */
public class PdfOp
  extends ExportOp
{

  /** US Letter, 8.5 x 11 inch. */
  public static final int LETTER_WIDTH  = 612;
  public static final int LETTER_HEIGHT = 792;

  /**
   * Make a PdfOp for an export, on US Letter pages unless it already is one.
   */
  public static PdfOp make(ExportOp op)
  {
    // The same instance is returned, so its stream and page size are kept.
    if (op instanceof PdfOp) return (PdfOp)op;
    // op itself becomes the target, and it also keeps op's output stream.
    return new PdfOp(op, op.getOutputStream(), LETTER_WIDTH, LETTER_HEIGHT);
  }

  /**
   * Export target to out on pages of width x height points.
   */
  public PdfOp(OrdTarget target, OutputStream out, int width, int height)
  {
    super(target);
    // Kept as given. For an op made by make this is the original ExportOp.
    this.base = target;
    this.out = out;
    this.width = width;
    this.height = height;
  }

  public OutputStream getOutputStream() { return out; }

  /**
   * Page width in points.
   */
  public int getWidth() { return width; }

  /**
   * Page height in points.
   */
  public int getHeight() { return height; }

  /**
   * The target this export was made from.
   */
  public OrdTarget getBaseOrdTarget() { return base; }

  private OrdTarget base;
  private OutputStream out;
  private int width;
  private int height;
}
