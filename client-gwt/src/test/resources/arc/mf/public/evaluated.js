var __evaluated = 6 * 7;
