// VT100/xterm terminal emulator: the screen, the alternate screen, the history and the parser of
// the peer's output.
#pragma once

#include <cstdint>
#include <cstdio>
#include <deque>
#include <string>
#include <vector>

// Colour bytes of the cells, as com.zalneto.terminal.Colors.getColor reads them: the xterm
// 256-colour palette index (0-15 the ANSI colours, 16-231 the 6x6x6 cube, 232-255 the grey ramp);
// the default background is 0 (black) and the default text colour 7. An inverse cell
// (Styles.fxInverse) is written with its text colour as both its background and foreground byte,
// so the view, which draws inverse text in getColor(~fore), the inverted colour, keeps it readable.
enum { COLOR_BACKGROUND = 0, COLOR_FOREGROUND = 7 };

// Effect bits of com.zalneto.terminal.Styles.
enum { FX_BOLD = 1, FX_ITALIC = 2, FX_UNDERLINE = 4, FX_BLINK = 8, FX_INVERSE = 16, FX_INVISIBLE = 32 };

// Bytes per cell of the view buffer: UTF-8 of the character padded with zeros to 4, then
// background, foreground and effect.
enum { CELL_BYTES = 7 };

struct Cell {
    uint32_t ch;        // code point; 0 for the right half of a wide character
    uint8_t bg, fg, fx;
};

struct Line {
    std::vector<Cell> cells;    // cells past the end are blank
    bool wrapped = false;       // the text goes on in the next line (auto-wrap)
};

class Emulator {
public:
    Emulator();

    void feed(const char *data, size_t len);
    void resize(int cols, int rows);
    int width() const { return cols; }
    int height() const { return rows; }

    // History lines kept; 0 or less keeps all.
    void setHistoryLimit(int limit);
    bool scrollUp();
    bool scrollDown();
    void scrollToBottom() { viewOffset = 0; }
    int cursorX() const;
    int cursorY() const;
    // Writes the visible grid, CELL_BYTES a cell, at most len bytes.
    void fill(uint8_t *buffer, size_t len) const;
    // The history and screen text, a line each (wrapped lines joined); -1 when the history holds
    // more than maxLines lines (maxLines > 0).
    int text(std::string &out, int maxLines) const;
    // The cursor is at the start of a line.
    bool atLineStart() const { return x == 0 && !wrapNext; }

    std::string title;
    bool titleChanged = false;
    std::string reply;          // answers to the peer's queries, to be sent
    bool cursorKeys = false;    // cursor-key mode (DECCKM, CSI ? 1 h): the keys go as ESC O x
    bool changed = true;        // the view must be drawn again

private:
    enum State { GROUND, ESC, ESC_SKIP, CHARSET, CSI, OSC, OSC_ESC, STR, STR_ESC };
    struct Saved { int x, y; Cell attr; bool origin; char g[2]; int gl; };

    Line &line(int row) { return (*screen)[row]; }
    Cell blank() const { return Cell{' ', attr.bg, COLOR_FOREGROUND, 0}; }
    Line blankLine() const;
    void insertCells(int n);
    void deleteCells(int n);
    void softReset();
    Cell &cell(int row, int col);
    void control(uint8_t b);
    void escape(uint8_t b);
    void csi(uint8_t final);
    void sgr();
    void mode(bool set);
    void osc();
    void print(uint32_t ch);
    void lineFeed();
    void reverseIndex();
    // Scrolls lines top..bottom n lines up (n > 0) or down; lines leaving the top of the main
    // screen go to the history when toHistory.
    void scrollRegion(int top, int bottom, int n, bool toHistory);
    void clearCells(int row, int from, int to);       // [from, to)
    void eraseLine(int row, int from);                // from col to the end
    void moveTo(int col, int row);
    void save();
    void restore();
    void setAltScreen(bool on, bool clear);
    void reset();
    void pushHistory(Line &&l);
    const Line *viewLine(int row) const;
    int param(size_t i, int deflt) const;

    int cols = 80, rows = 24;
    std::vector<Line> mainLines, altLines, *screen;
    std::deque<Line> history;
    int historyLimit = 0, viewOffset = 0;

    int x = 0, y = 0;
    bool wrapNext = false;
    Cell attr;
    int top = 0, bottom = 23;
    bool autoWrap = true, origin = false, insert = false, newLine = false;
    char g[2] = {'B', 'B'};
    int gl = 0;
    Saved saved[2];             // main, alternate screen
    std::vector<bool> tabs;
    uint32_t lastChar = ' ';

    State state = GROUND;
    std::vector<int> params;
    char prefix = 0, intermediate = 0, charsetSlot = 0;
    std::string oscText;
    uint32_t utf8 = 0;
    int utf8Left = 0;
};
