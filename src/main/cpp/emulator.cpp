// VT100/xterm emulator: parser of the peer's output, screens, history and the view buffer.
#include "emulator.h"

#include <algorithm>
#include <cstring>

// DEC special graphics (ESC ( 0) for 0x5f..0x7e: the line drawing characters.
static const uint16_t lineDrawing[32] = {
    0x0020, 0x25C6, 0x2592, 0x2409, 0x240C, 0x240D, 0x240A, 0x00B0, 0x00B1, 0x2424, 0x240B,
    0x2518, 0x2510, 0x250C, 0x2514, 0x253C, 0x23BA, 0x23BB, 0x2500, 0x23BC, 0x23BD, 0x251C,
    0x2524, 0x2534, 0x252C, 0x2502, 0x2264, 0x2265, 0x03C0, 0x2260, 0x00A3, 0x00B7};

// Cells a character takes: 0 for combining marks, 2 for East Asian wide ones.
static int charWidth(uint32_t c) {
    if (c < 0x300) return 1;
    if ((c <= 0x36F) || (c >= 0x483 && c <= 0x489) || (c >= 0x591 && c <= 0x5BD) ||
        (c >= 0x200B && c <= 0x200F) || (c >= 0x20D0 && c <= 0x20FF) ||
        (c >= 0xFE00 && c <= 0xFE0F) || (c >= 0xFE20 && c <= 0xFE2F))
        return 0;
    if ((c >= 0x1100 && c <= 0x115F) || (c >= 0x2E80 && c <= 0x303E) ||
        (c >= 0x3041 && c <= 0x33FF) || (c >= 0x3400 && c <= 0x4DBF) ||
        (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xA000 && c <= 0xA4CF) ||
        (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF) ||
        (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF00 && c <= 0xFF60) ||
        (c >= 0xFFE0 && c <= 0xFFE6) || (c >= 0x1F300 && c <= 0x1F64F) ||
        (c >= 0x1F900 && c <= 0x1F9FF) || (c >= 0x20000 && c <= 0x3FFFD))
        return 2;
    return 1;
}

// The palette index nearest to a 24-bit colour (SGR 38;2 / 48;2).
static int rgbColor(int r, int g, int b) {
    if (r == g && g == b) {
        if (r < 8) return 16;
        if (r > 238) return 231;
        return 232 + (r - 8) / 10;
    }
    auto level = [](int v) { return v < 48 ? 0 : v < 115 ? 1 : std::min(5, (v - 35) / 40); };
    return 16 + 36 * level(r) + 6 * level(g) + level(b);
}

static void appendUtf8(std::string &out, uint32_t c) {
    if (c < 0x80) {
        out += (char) c;
    } else if (c < 0x800) {
        out += (char) (0xC0 | (c >> 6));
        out += (char) (0x80 | (c & 0x3F));
    } else if (c < 0x10000) {
        out += (char) (0xE0 | (c >> 12));
        out += (char) (0x80 | ((c >> 6) & 0x3F));
        out += (char) (0x80 | (c & 0x3F));
    } else {
        out += (char) (0xF0 | (c >> 18));
        out += (char) (0x80 | ((c >> 12) & 0x3F));
        out += (char) (0x80 | ((c >> 6) & 0x3F));
        out += (char) (0x80 | (c & 0x3F));
    }
}

Emulator::Emulator() {
    attr = Cell{' ', COLOR_BACKGROUND, COLOR_FOREGROUND, 0};
    mainLines.resize(rows);
    altLines.resize(rows);
    screen = &mainLines;
    tabs.resize(cols);
    for (int i = 0; i < cols; i += 8) tabs[i] = true;
    saved[0] = saved[1] = Saved{0, 0, attr, false, {'B', 'B'}, 0};
}

Line Emulator::blankLine() const {
    Line l;
    if (attr.bg != COLOR_BACKGROUND) l.cells.assign(cols, blank());
    return l;
}

Cell &Emulator::cell(int row, int col) {
    Line &l = line(row);
    if (col >= (int) l.cells.size())
        l.cells.resize(col + 1, Cell{' ', COLOR_BACKGROUND, COLOR_FOREGROUND, 0});
    return l.cells[col];
}

void Emulator::clearCells(int row, int from, int to) {
    Line &l = line(row);
    int size = (int) l.cells.size();
    if (to >= size) {
        // Blank cells past the end need not be stored unless they carry a background colour.
        if (from < size) l.cells.resize(from);
        l.wrapped = false;
        if (attr.bg == COLOR_BACKGROUND) return;
        to = std::min(to, cols);
    }
    for (int c = from; c < to; c++) cell(row, c) = blank();
}

void Emulator::eraseLine(int row, int from) {
    clearCells(row, from, 1 << 30);
}

void Emulator::insertCells(int n) {
    Line &l = line(y);
    if (x >= (int) l.cells.size()) return;
    l.cells.insert(l.cells.begin() + x, std::min(n, cols), blank());
    if ((int) l.cells.size() > cols) l.cells.resize(cols);
}

void Emulator::deleteCells(int n) {
    Line &l = line(y);
    int size = (int) l.cells.size();
    if (x >= size) return;
    l.cells.erase(l.cells.begin() + x, l.cells.begin() + std::min(size, x + n));
    if (attr.bg != COLOR_BACKGROUND)
        while ((int) l.cells.size() < cols) l.cells.push_back(blank());
}

void Emulator::pushHistory(Line &&l) {
    history.push_back(std::move(l));
    if (viewOffset > 0) viewOffset++;
    if (historyLimit > 0)
        while ((int) history.size() > historyLimit) history.pop_front();
    viewOffset = std::min(viewOffset, (int) history.size());
}

void Emulator::scrollRegion(int t, int b, int n, bool toHistory) {
    std::vector<Line> &s = *screen;
    int count = std::min(std::abs(n), b - t + 1);
    for (int i = 0; i < count; i++) {
        if (n > 0) {
            if (toHistory && t == 0 && screen == &mainLines) pushHistory(std::move(s[t]));
            s.erase(s.begin() + t);
            s.insert(s.begin() + b, blankLine());
        } else {
            s.erase(s.begin() + b);
            s.insert(s.begin() + t, blankLine());
        }
    }
}

void Emulator::lineFeed() {
    if (y == bottom)
        scrollRegion(top, bottom, 1, true);
    else if (y < rows - 1)
        y++;
}

void Emulator::reverseIndex() {
    if (y == top)
        scrollRegion(top, bottom, -1, false);
    else if (y > 0)
        y--;
}

void Emulator::moveTo(int col, int row) {
    x = std::max(0, std::min(col, cols - 1));
    y = std::max(0, std::min(row, rows - 1));
    wrapNext = false;
}

void Emulator::save() {
    saved[screen == &altLines] = Saved{x, y, attr, origin, {g[0], g[1]}, gl};
}

void Emulator::restore() {
    const Saved &s = saved[screen == &altLines];
    attr = s.attr;
    origin = s.origin;
    g[0] = s.g[0];
    g[1] = s.g[1];
    gl = s.gl;
    moveTo(s.x, s.y);
}

void Emulator::setAltScreen(bool on, bool clear) {
    if (on == (screen == &altLines)) return;
    if (on) {
        if (clear) altLines.assign(rows, Line());
        screen = &altLines;
    } else {
        screen = &mainLines;
    }
    viewOffset = 0;
}

void Emulator::softReset() {
    attr = Cell{' ', COLOR_BACKGROUND, COLOR_FOREGROUND, 0};
    insert = origin = cursorKeys = false;
    autoWrap = true;
    top = 0;
    bottom = rows - 1;
    g[0] = g[1] = 'B';
    gl = 0;
    saved[0] = saved[1] = Saved{0, 0, attr, false, {'B', 'B'}, 0};
}

void Emulator::reset() {
    softReset();
    newLine = false;
    screen = &mainLines;
    mainLines.assign(rows, Line());
    altLines.assign(rows, Line());
    tabs.assign(cols, false);
    for (int i = 0; i < cols; i += 8) tabs[i] = true;
    moveTo(0, 0);
    viewOffset = 0;
}

void Emulator::resize(int newCols, int newRows) {
    if (newCols < 1 || newRows < 1 || (newCols == cols && newRows == rows)) return;
    // The main screen keeps the cursor's line: shrinking drops blank space under the cursor,
    // then moves top lines to the history; growing takes lines back from the history.
    int cursorY = screen == &mainLines ? y : saved[0].y;
    if (newRows < rows) {
        int drop = rows - newRows;
        int below = std::min(drop, rows - 1 - cursorY);
        mainLines.resize(rows - below);
        for (int i = below; i < drop; i++) {
            pushHistory(std::move(mainLines.front()));
            mainLines.erase(mainLines.begin());
            cursorY--;
        }
    } else if (newRows > rows) {
        int add = newRows - rows;
        for (; add > 0 && !history.empty() && screen == &mainLines; add--) {
            mainLines.insert(mainLines.begin(), std::move(history.back()));
            history.pop_back();
            cursorY++;
        }
        mainLines.resize(newRows);
    }
    altLines.resize(newRows);
    if (screen == &mainLines) y = cursorY; else saved[0].y = cursorY;
    viewOffset = std::min(viewOffset, (int) history.size());
    cols = newCols;
    rows = newRows;
    top = 0;
    bottom = rows - 1;
    int oldTabs = (int) tabs.size();
    tabs.resize(cols);
    for (int i = oldTabs; i < cols; i++) tabs[i] = i % 8 == 0;
    for (Saved &s : saved) {
        s.x = std::min(s.x, cols - 1);
        s.y = std::max(0, std::min(s.y, rows - 1));
    }
    moveTo(x, y);
    changed = true;
}

void Emulator::setHistoryLimit(int limit) {
    historyLimit = limit;
    if (historyLimit > 0)
        while ((int) history.size() > historyLimit) history.pop_front();
    viewOffset = std::min(viewOffset, (int) history.size());
}

bool Emulator::scrollUp() {
    if (screen != &mainLines || viewOffset >= (int) history.size()) return false;
    viewOffset++;
    changed = true;
    return true;
}

bool Emulator::scrollDown() {
    if (viewOffset == 0) return false;
    viewOffset--;
    changed = true;
    return true;
}

int Emulator::cursorX() const {
    return x;
}

int Emulator::cursorY() const {
    return y + viewOffset;
}

const Line *Emulator::viewLine(int row) const {
    int index = (int) history.size() - viewOffset + row;
    if (index < (int) history.size()) return &history[index];
    return &(*screen)[index - history.size()];
}

void Emulator::fill(uint8_t *buffer, size_t len) const {
    const Cell empty{' ', COLOR_BACKGROUND, COLOR_FOREGROUND, 0};
    size_t pos = 0;
    std::string utf;
    for (int row = 0; row < rows; row++) {
        const Line *l = viewLine(row);
        for (int col = 0; col < cols; col++) {
            if (pos + CELL_BYTES > len) return;
            const Cell &c = col < (int) l->cells.size() ? l->cells[col] : empty;
            utf.clear();
            if (c.ch != 0) appendUtf8(utf, c.ch);
            for (int i = 0; i < 4; i++) buffer[pos + i] = i < (int) utf.size() ? utf[i] : 0;
            bool inverse = c.fx & FX_INVERSE;
            buffer[pos + 4] = inverse ? c.fg : c.bg;
            buffer[pos + 5] = c.fg;
            buffer[pos + 6] = c.fx;
            pos += CELL_BYTES;
        }
    }
}

int Emulator::text(std::string &out, int maxLines) const {
    int total = (int) history.size() + rows;
    if (maxLines > 0 && (int) history.size() > maxLines) return -1;
    for (int i = 0; i < total; i++) {
        const Line &l = i < (int) history.size() ? history[i] : (*screen)[i - history.size()];
        size_t start = out.size(), end = start;
        for (const Cell &c : l.cells) {
            if (c.ch == 0) continue;
            appendUtf8(out, c.ch);
            if (c.ch != ' ') end = out.size();
        }
        if (!l.wrapped) {
            out.resize(end);
            out += '\n';
        }
    }
    return 0;
}

int Emulator::param(size_t i, int deflt) const {
    return i < params.size() && params[i] > 0 ? params[i] : deflt;
}

void Emulator::feed(const char *data, size_t len) {
    for (size_t i = 0; i < len; i++) {
        uint8_t b = (uint8_t) data[i];
        if (state == OSC || state == OSC_ESC || state == STR || state == STR_ESC) {
            // Strings: kept raw (the title is UTF-8) until BEL or ST.
            if (state == OSC && b == 0x07) {
                osc();
                state = GROUND;
            } else if (state == OSC && b == 0x1B) {
                state = OSC_ESC;
            } else if (state == OSC) {
                if (oscText.size() < 1024) oscText += (char) b;
            } else if (state == OSC_ESC) {
                osc();
                state = GROUND;
                if (b != '\\') {
                    state = ESC;
                    escape(b);
                }
            } else if (b == 0x1B) {
                state = STR_ESC;
            } else if (state == STR_ESC) {
                state = b == '\\' ? GROUND : STR;
            } else if (b == 0x18 || b == 0x1A) {
                state = GROUND;
            }
            continue;
        }
        if (utf8Left > 0) {
            if ((b & 0xC0) == 0x80) {
                utf8 = (utf8 << 6) | (b & 0x3F);
                if (--utf8Left == 0) print(utf8);
                continue;
            }
            utf8Left = 0;
            print(0xFFFD);
        }
        if (b >= 0x80) {
            if (state != GROUND) state = GROUND;
            if (b >= 0xC2 && b <= 0xDF) {
                utf8 = b & 0x1F;
                utf8Left = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                utf8 = b & 0x0F;
                utf8Left = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                utf8 = b & 0x07;
                utf8Left = 3;
            } else {
                print(0xFFFD);
            }
            continue;
        }
        if (b < 0x20 || b == 0x7F) {
            control(b);
            continue;
        }
        switch (state) {
            case GROUND:
                print(b);
                break;
            case ESC:
                escape(b);
                break;
            case ESC_SKIP:
                if (b >= 0x30) state = GROUND;
                break;
            case CHARSET:
                if (charsetSlot < 2) g[(int) charsetSlot] = (char) b;
                state = GROUND;
                break;
            case CSI:
                if (b >= '0' && b <= '9') {
                    if (params.empty()) params.push_back(0);
                    params.back() = std::min(params.back() * 10 + (b - '0'), 99999);
                } else if (b == ';' || b == ':') {
                    if (params.empty()) params.push_back(0);
                    if (params.size() < 32) params.push_back(0);
                } else if (b >= '<' && b <= '?') {
                    prefix = (char) b;
                } else if (b >= 0x20 && b <= 0x2F) {
                    intermediate = (char) b;
                } else if (b >= 0x40) {
                    csi(b);
                    state = GROUND;
                }
                break;
            default:
                state = GROUND;
                break;
        }
    }
    changed = true;
}

void Emulator::control(uint8_t b) {
    switch (b) {
        case 0x08:
            if (x > 0) x--;
            wrapNext = false;
            break;
        case 0x09:
            for (x++; x < cols - 1 && !tabs[x]; x++);
            x = std::min(x, cols - 1);
            wrapNext = false;
            break;
        case 0x0A: case 0x0B: case 0x0C:
            lineFeed();
            if (newLine) x = 0;
            wrapNext = false;
            break;
        case 0x0D:
            x = 0;
            wrapNext = false;
            break;
        case 0x0E:
            gl = 1;
            break;
        case 0x0F:
            gl = 0;
            break;
        case 0x18: case 0x1A:
            state = GROUND;
            break;
        case 0x1B:
            state = ESC;
            intermediate = 0;
            break;
    }
}

void Emulator::escape(uint8_t b) {
    state = GROUND;
    switch (b) {
        case '[':
            state = CSI;
            params.clear();
            prefix = intermediate = 0;
            break;
        case ']':
            state = OSC;
            oscText.clear();
            break;
        case 'P': case 'X': case '^': case '_':
            state = STR;
            break;
        case '(': case ')':
            state = CHARSET;
            charsetSlot = b == ')';
            break;
        case '*': case '+': case '-': case '.': case '/':
            state = CHARSET;
            charsetSlot = 2;   // G2/G3: read and dropped
            break;
        case '#': case ' ': case '%':
            state = ESC_SKIP;
            break;
        case '7':
            save();
            break;
        case '8':
            restore();
            break;
        case 'D':
            lineFeed();
            break;
        case 'E':
            lineFeed();
            x = 0;
            wrapNext = false;
            break;
        case 'H':
            tabs[x] = true;
            break;
        case 'M':
            reverseIndex();
            wrapNext = false;
            break;
        case 'c':
            reset();
            break;
    }
}

void Emulator::csi(uint8_t final) {
    if (intermediate) {
        if (intermediate == '!' && final == 'p') softReset();
        return;
    }
    if (prefix == '?') {
        if (final == 'h' || final == 'l') mode(final == 'h');
        else if (final == 'J' || final == 'K') { prefix = 0; csi(final); }
        return;
    }
    if (prefix == '>') {
        if (final == 'c') reply += "\033[>0;10;0c";
        return;
    }
    if (prefix) return;
    int n = param(0, 1);
    switch (final) {
        case '@':
            insertCells(n);
            break;
        case 'A':
            y = std::max(y >= top ? top : 0, y - n);
            break;
        case 'B': case 'e':
            y = std::min(y <= bottom ? bottom : rows - 1, y + n);
            break;
        case 'C': case 'a':
            x = std::min(cols - 1, x + n);
            break;
        case 'D':
            x = std::max(0, x - n);
            break;
        case 'E':
            y = std::min(y <= bottom ? bottom : rows - 1, y + n);
            x = 0;
            break;
        case 'F':
            y = std::max(y >= top ? top : 0, y - n);
            x = 0;
            break;
        case 'G': case '`':
            moveTo(n - 1, y);
            break;
        case 'H': case 'f': {
            int row = param(0, 1) - 1, col = param(1, 1) - 1;
            if (origin) row = std::min(row + top, bottom);
            moveTo(col, row);
            break;
        }
        case 'I':
            for (; n > 0 && x < cols - 1; n--)
                for (x++; x < cols - 1 && !tabs[x]; x++);
            break;
        case 'J': {
            int m = params.empty() ? 0 : params[0];
            if (m == 0) {
                eraseLine(y, x);
                for (int r = y + 1; r < rows; r++) line(r) = blankLine();
            } else if (m == 1) {
                for (int r = 0; r < y; r++) line(r) = blankLine();
                clearCells(y, 0, x + 1);
            } else if (m == 2) {
                for (int r = 0; r < rows; r++) line(r) = blankLine();
            } else if (m == 3) {
                history.clear();
                viewOffset = 0;
            }
            break;
        }
        case 'K': {
            int m = params.empty() ? 0 : params[0];
            if (m == 0) eraseLine(y, x);
            else if (m == 1) clearCells(y, 0, x + 1);
            else if (m == 2) line(y) = blankLine();
            break;
        }
        case 'L': case 'M':
            if (y >= top && y <= bottom) {
                scrollRegion(y, bottom, final == 'L' ? -n : n, false);
                x = 0;
            }
            break;
        case 'P':
            deleteCells(n);
            break;
        case 'S':
            scrollRegion(top, bottom, n, true);
            break;
        case 'T':
            if (params.size() <= 1) scrollRegion(top, bottom, -n, false);
            break;
        case 'X':
            clearCells(y, x, x + n);
            break;
        case 'Z':
            for (; n > 0 && x > 0; n--)
                for (x--; x > 0 && !tabs[x]; x--);
            break;
        case 'b':
            for (n = std::min(n, cols * rows); n > 0; n--) print(lastChar);
            break;
        case 'c':
            if (param(0, 0) == 0) reply += "\033[?1;2c";
            break;
        case 'd':
            moveTo(x, origin ? std::min(n - 1 + top, bottom) : n - 1);
            break;
        case 'g':
            if (param(0, 0) == 0) tabs[x] = false;
            else if (param(0, 0) == 3) tabs.assign(cols, false);
            break;
        case 'h': case 'l':
            for (int p : params) {
                if (p == 4) insert = final == 'h';
                else if (p == 20) newLine = final == 'h';
            }
            break;
        case 'm':
            sgr();
            break;
        case 'n':
            if (param(0, 0) == 5) reply += "\033[0n";
            else if (param(0, 0) == 6)
                reply += "\033[" + std::to_string(y + 1 - (origin ? top : 0)) + ";" +
                         std::to_string(x + 1) + "R";
            break;
        case 'r': {
            int t = param(0, 1) - 1, b = std::min(param(1, rows), rows) - 1;
            if (t < b) {
                top = t;
                bottom = b;
                moveTo(0, origin ? top : 0);
            }
            break;
        }
        case 's':
            save();
            break;
        case 'u':
            restore();
            break;
    }
    if (strchr("@ABCDEFILMPZade", final)) wrapNext = false;
}

void Emulator::mode(bool set) {
    for (int p : params) {
        switch (p) {
            case 1:
                cursorKeys = set;
                break;
            case 6:
                origin = set;
                moveTo(0, origin ? top : 0);
                break;
            case 7:
                autoWrap = set;
                break;
            case 47: case 1047:
                setAltScreen(set, true);
                break;
            case 1048:
                if (set) save(); else restore();
                break;
            case 1049:
                if (set) {
                    save();
                    setAltScreen(true, true);
                } else {
                    setAltScreen(false, false);
                    restore();
                }
                break;
        }
    }
}

void Emulator::sgr() {
    if (params.empty()) params.push_back(0);
    for (size_t i = 0; i < params.size(); i++) {
        int p = params[i];
        if (p >= 30 && p <= 37) attr.fg = p - 30;
        else if (p >= 40 && p <= 47) attr.bg = p - 40;
        else if (p >= 90 && p <= 97) attr.fg = p - 90 + 8;
        else if (p >= 100 && p <= 107) attr.bg = p - 100 + 8;
        else if (p == 38 || p == 48) {
            int color;
            if (i + 2 < params.size() && params[i + 1] == 5) {
                color = std::min(params[i + 2], 255);
                i += 2;
            } else if (i + 4 < params.size() && params[i + 1] == 2) {
                color = rgbColor(std::min(params[i + 2], 255), std::min(params[i + 3], 255),
                                 std::min(params[i + 4], 255));
                i += 4;
            } else {
                break;
            }
            (p == 38 ? attr.fg : attr.bg) = (uint8_t) color;
        } else {
            switch (p) {
                case 0:
                    attr = Cell{' ', COLOR_BACKGROUND, COLOR_FOREGROUND, 0};
                    break;
                case 1: attr.fx |= FX_BOLD; break;
                case 3: attr.fx |= FX_ITALIC; break;
                case 4: case 21: attr.fx |= FX_UNDERLINE; break;
                case 5: case 6: attr.fx |= FX_BLINK; break;
                case 7: attr.fx |= FX_INVERSE; break;
                case 8: attr.fx |= FX_INVISIBLE; break;
                case 22: attr.fx &= ~FX_BOLD; break;
                case 23: attr.fx &= ~FX_ITALIC; break;
                case 24: attr.fx &= ~FX_UNDERLINE; break;
                case 25: attr.fx &= ~FX_BLINK; break;
                case 27: attr.fx &= ~FX_INVERSE; break;
                case 28: attr.fx &= ~FX_INVISIBLE; break;
                case 39: attr.fg = COLOR_FOREGROUND; break;
                case 49: attr.bg = COLOR_BACKGROUND; break;
            }
        }
    }
}

void Emulator::osc() {
    size_t sep = oscText.find(';');
    if (sep == std::string::npos) return;
    std::string code = oscText.substr(0, sep);
    if (code == "0" || code == "2") {
        title = oscText.substr(sep + 1);
        titleChanged = true;
    }
}

void Emulator::print(uint32_t ch) {
    if (ch >= 0x5F && ch <= 0x7E && g[gl] == '0') ch = lineDrawing[ch - 0x5F];
    int w = charWidth(ch);
    if (w == 0 || (ch >= 0x80 && ch < 0xA0)) return;
    if (wrapNext) {
        wrapNext = false;
        if (autoWrap) {
            line(y).wrapped = true;
            x = 0;
            lineFeed();
        }
    }
    if (w == 2 && x == cols - 1) {
        if (!autoWrap || cols < 2) return;
        cell(y, x) = blank();
        line(y).wrapped = true;
        x = 0;
        lineFeed();
    }
    if (insert) insertCells(w);
    // A wide character cut in half by this one loses its other half.
    Line &l = line(y);
    if (x > 0 && x < (int) l.cells.size() && l.cells[x].ch == 0) l.cells[x - 1].ch = ' ';
    if (x + w < (int) l.cells.size() && l.cells[x + w].ch == 0) l.cells[x + w].ch = ' ';
    Cell c = attr;
    c.ch = ch;
    cell(y, x) = c;
    if (w == 2) {
        c.ch = 0;
        cell(y, x + 1) = c;
    }
    lastChar = ch;
    x += w;
    if (x >= cols) {
        x = cols - 1;
        wrapNext = true;
    }
}
